package app.mcp.tools

/** The rules for tag names: stored UPPERCASE, without `#`, spaces as dashes. */
object TagFilter {
    private val spaces = Regex("\\s+")

    /** The stored form of [raw] ("#smoke test" → "SMOKE-TEST"), or null when nothing is left. */
    fun normalize(raw: String): String? =
        raw.replace("#", "").trim().replace(spaces, "-").uppercase().takeIf { it.isNotEmpty() }

    /** [acc] with [raw]'s stored form added at the end, unless it is invalid or already there. */
    fun append(acc: List<String>, raw: String): List<String> {
        val tag = normalize(raw) ?: return acc
        return if (tag in acc) acc else acc + tag
    }

    /** The listed tags: the stored ones that are locked or carried by an entry of [used]. */
    fun tagsInUse(stored: List<Tag>, used: List<List<String>>): List<Tag> {
        val carried = used.flatten().mapNotNull(::normalize).toSet()
        return stored.filter { it.locked || it.name in carried }
    }
}
