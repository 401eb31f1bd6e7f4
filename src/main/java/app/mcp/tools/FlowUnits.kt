package app.mcp.tools

import ge.devtool.app.e2e.engine.DsSyntax
import ge.devtool.app.e2e.engine.FlowCommandParser
import ge.devtool.app.e2e.engine.ds.DsFunctionException

/** Functions units: .ds files of `fun` declarations, their parsing, summary and split. */
object FlowUnits {
    private val declaration = Regex("(?m)^\\s*fun\\s+[A-Za-z_]")

    /** Whether [source] declares functions (then it is a functions unit, not a plain flow). */
    fun hasFunctions(source: String): Boolean = declaration.containsMatchIn(source)

    /** Same as [hasFunctions]. */
    fun hasUnits(source: String): Boolean = hasFunctions(source)

    /** The summary of [units]; throws [DsFunctionException] on a duplicate function. */
    fun summaryOf(units: List<FunctionDecl>): FlowSummary = FlowSummary(units)

    /** The declarations in [source]; [label] names the source in messages. Throws [DsFunctionException]. */
    fun parseUnits(source: String, label: String): List<FunctionDecl> = program(source, label).functions.map { fn ->
        if (fn.name in FlowCommandParser.COMMANDS) throw DsFunctionException("$label, line ${fn.line}: '${fn.name}' is a command, not a function name.")
        fn.params.groupBy { it.first }.filterValues { it.size > 1 }.keys.firstOrNull()?.let {
            throw DsFunctionException("$label, line ${fn.line}: parameter '$it' of '${fn.name}' is declared twice.")
        }
        FunctionDecl(fn.name, fn.params.map { (name, type) -> FunctionDecl.Param(name, FunctionDecl.ParamType(type)) })
    }

    /** The source of each function of [source], each judged on its own, resolved against [summary]. */
    fun splitUnits(source: String, summary: FlowSummary): List<String> {
        val program = program(source, "this unit")
        FlowSummary(parseUnits(source, "this unit") + summary.units)
        val issue = FlowRunner.run(source, summary).issues().firstOrNull { it.kind == IssueKind.Error }
        if (issue != null) throw DsFunctionException("line ${issue.line}: ${issue.message}")
        return program.functions.map { source.substring(it.start, it.bodyEnd + 1) }
    }

    /** The syntax of a functions unit: declarations only. */
    internal fun program(source: String, label: String): DsSyntax.Program {
        val program = try {
            DsSyntax.parse(source)
        } catch (e: IllegalArgumentException) {
            throw DsFunctionException("$label, ${e.message}")
        }
        program.steps.firstOrNull()?.let {
            throw DsFunctionException("$label, line ${it.line}: a functions unit holds only `fun` declarations; move '${it.call.name}' into a flow.")
        }
        return program
    }
}
