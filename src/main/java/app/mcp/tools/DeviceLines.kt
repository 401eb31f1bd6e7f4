package app.mcp.tools

/** Picks one device's lines out of a multi-device run's combined output. */
object DeviceLines {
    /** The lines of the device [serial], or null when the output has none of its lines. */
    fun linesFor(lines: List<String>, serial: String): List<String>? {
        val prefix = prefixOf(serial)
        return lines.filter { it.startsWith(prefix) }.map { it.removePrefix(prefix) }.ifEmpty { null }
    }

    /** The mark each of device [serial]'s lines starts with in the combined output. */
    fun prefixOf(serial: String): String = "[$serial] "
}
