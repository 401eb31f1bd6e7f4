package app.mcp.tools

/** Picks one device's lines out of a multi-device run's combined output. */
object DeviceLines {
    /** The lines of the device [serial], or null when the output has none of its lines. */
    fun linesFor(lines: List<String>, serial: String): List<String>? = TODO("runs")
}
