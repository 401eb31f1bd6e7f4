package app.mcp.tools

/** Text forms for a multi-device run: its label from device names, and a failure's report folder. */
object SerialFormatter {
    /** A run label from the [names] of its devices. */
    fun format(names: List<String>): String = names.joinToString(" + ").ifEmpty { "no devices" }

    /** The report folder named in a failing device's output [lines]: the first one after its first failure, or "". */
    fun reportDirOf(lines: List<String>): String {
        val failure = lines.indexOfFirst { '❌' in it }.coerceAtLeast(0)
        return lines.drop(failure).firstOrNull { it.startsWith(REPORT_PREFIX) }?.removePrefix(REPORT_PREFIX)?.trim().orEmpty()
    }

    /** How a run's output names its report folder. */
    const val REPORT_PREFIX = "Report: "
}
