package app.mcp.tools

/** Turns a report folder's name, a unit id or a step key into the one key report lookups compare. */
object KeyNormalizer {
    fun normalize(raw: String): String =
        raw.trim().replaceFirst(POSITION, "").replace(UNSAFE, "_")

    /** The position a report folder or step key starts with: "3:" or "03_". */
    private val POSITION = Regex("^\\d+[:_]")

    /** What can't stand in a folder name ("::" of an inline ref becomes "__"). */
    private val UNSAFE = Regex("[^A-Za-z0-9._-]")
}
