package app.mcp.tools

/**
 * The keys a scenario run's units and a chain run's slots are recorded under: the position and the
 * ref, so one ref used twice keeps two entries.
 */
object SlotKeys {
    /** The key of a scenario's unit [ref] at [index], e.g. "2:abc". */
    fun keyFor(index: Int, ref: String): String = "$index:$ref"

    /** The key of a chain's slot [ref] at [index] (same form as [keyFor]). */
    fun slotKeyFor(index: Int, ref: String): String = keyFor(index, ref)
}
