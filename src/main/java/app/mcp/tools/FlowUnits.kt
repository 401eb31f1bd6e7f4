package app.mcp.tools

import ge.devtool.app.e2e.engine.ds.DsFunctionException

/** Functions units: .ds files of `fun` declarations, their parsing, summary and split. */
object FlowUnits {
    /** Whether [source] declares functions (then it is a functions unit, not a plain flow). */
    fun hasFunctions(source: String): Boolean = TODO("flow language")

    /** Same as [hasFunctions]. */
    fun hasUnits(source: String): Boolean = hasFunctions(source)

    /** The summary of [units]; throws [DsFunctionException] on a duplicate function. */
    fun summaryOf(units: List<FunctionDecl>): FlowSummary = FlowSummary(units)

    /** The declarations in [source]; [label] names the source in messages. Throws [DsFunctionException]. */
    fun parseUnits(source: String, label: String): List<FunctionDecl> = TODO("flow language")

    /** The source of each function of [source], each judged on its own, resolved against [summary]. */
    fun splitUnits(source: String, summary: FlowSummary): List<String> = TODO("flow language")
}
