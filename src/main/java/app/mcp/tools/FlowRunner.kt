package app.mcp.tools

import ge.devtool.app.e2e.engine.DsSyntax
import ge.devtool.app.e2e.engine.FlowCommandParser

/** A static run of a .ds unit, without a device: what a run would stop at. */
object FlowRunner {
    /** Runs [source] against the functions in [summary] and collects its issues. */
    fun run(source: String, summary: FlowSummary): Report {
        val program = try {
            DsSyntax.parse(source)
        } catch (e: IllegalArgumentException) {
            return Report(listOf(issueOf(e)))
        }
        val outside = program.steps.map { Issue(IssueKind.Error, it.line, "'${it.call.name}' is outside any function; a functions unit holds only `fun` declarations") }
        val external = summary.units.associate { it.name to it.params.size }
        // Each function is read on its own, so one broken function doesn't hide another's issues.
        val inside = program.functions.mapNotNull { fn ->
            val alone = program.copy(functions = listOf(fn))
            val others = external + program.functions.filter { it !== fn }.associate { it.name to it.params.size }
            runCatching { FlowCommandParser().declarationsOf(alone, others) }.exceptionOrNull()?.let {
                if (it is IllegalArgumentException) issueOf(it) else throw it
            }
        }
        return Report((outside + inside).sortedBy { it.line })
    }

    private fun issueOf(e: IllegalArgumentException): Issue {
        val message = e.message.orEmpty()
        val line = Regex("^line (\\d+): ").find(message)
        return Issue(IssueKind.Error, line?.groupValues?.get(1)?.toInt() ?: 1, line?.let { message.substring(it.range.last + 1) } ?: message)
    }

    /** The issues one static run found. */
    class Report(private val found: List<Issue>) {
        fun issues(): List<Issue> = found
    }

    /** One issue at a 1-based source [line]. */
    data class Issue(val kind: IssueKind, val line: Int, val message: String)
}

/** How serious a [FlowRunner.Issue] is: an error rejects the unit. */
enum class IssueKind { Error, Warning }
