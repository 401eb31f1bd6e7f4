package app.mcp.tools

/** A static run of a .ds unit, without a device: what a run would stop at. */
object FlowRunner {
    /** Runs [source] against the functions in [summary] and collects its issues. */
    fun run(source: String, summary: FlowSummary): Report = TODO("flow language")

    /** The issues one static run found. */
    class Report(private val found: List<Issue>) {
        fun issues(): List<Issue> = found
    }

    /** One issue at a 1-based source [line]. */
    data class Issue(val kind: IssueKind, val line: Int, val message: String)
}

/** How serious a [FlowRunner.Issue] is: an error rejects the unit. */
enum class IssueKind { Error, Warning }
