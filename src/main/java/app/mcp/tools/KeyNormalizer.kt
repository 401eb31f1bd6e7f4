package app.mcp.tools

/** Turns a report folder's name, a unit id or a step key into the one key report lookups compare. */
object KeyNormalizer {
    fun normalize(raw: String): String = TODO("runs")
}
