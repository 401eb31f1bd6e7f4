package app.mcp.tools

/** Trims a run's output lines for reports. */
object OutputLines {
    /** The last [n] lines (all of them when there are fewer). */
    fun tail(lines: List<String>, n: Int): List<String> = lines.takeLast(n)

    /** Other name for [tail]. */
    fun lastLines(lines: List<String>, n: Int): List<String> = tail(lines, n)

    /** The lines a unit report shows: clipped to the part that matters, more of it for a [failed] run. */
    fun clip(lines: List<String>, failed: Boolean): List<String> = tail(lines, if (failed) 60 else 20)
}
