package app.mcp.tools

/**
 * The string forms of chain slots and scenario steps: a scenario id as is, "chain::<id>" for a
 * chain, "flow::<id>" for a saved unit run as a chain slot, "inline::…" for an inline step.
 */
object ItemRefs {
    const val CHAIN_PREFIX = "chain::"
    const val FLOW_PREFIX = "flow::"
    const val INLINE_PREFIX = "inline::"

    /** The slot form of saved unit [flowId]. */
    fun inlineIdOf(flowId: String): String = FLOW_PREFIX + flowId

    /** The unit id of a flow slot, or null when [ref] is no flow slot. */
    fun flowIdOfInline(ref: String): String? =
        if (ref.startsWith(FLOW_PREFIX)) ref.removePrefix(FLOW_PREFIX) else null

    /** The unit a chain slot runs, or null when [ref] is a scenario, chain or inline slot. */
    fun unitIdOf(ref: String): String? = flowIdOfInline(ref)

    /** Whether step [ref] is an inline unit ("inline::…"), whose label is in the entity's inlines. */
    fun isUnitRef(ref: String): Boolean = ref.startsWith(INLINE_PREFIX)
}
