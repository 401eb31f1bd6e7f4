package app.mcp.tools

/** Text forms for a multi-device run: its label from device names, and a failure's report folder. */
object SerialFormatter {
    /** A run label from the [names] of its devices. */
    fun format(names: List<String>): String = TODO("runs")

    /** The report folder named in a failing device's output [lines]. */
    fun formatSerials(lines: List<String>): String = TODO("runs")
}
