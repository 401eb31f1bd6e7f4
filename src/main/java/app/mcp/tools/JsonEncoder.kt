package app.mcp.tools

import ge.devtool.app.e2e.engine.LintFinding

/** Text forms of lint output for tool replies. */
object JsonEncoder {
    /** One flow lint finding as JSON; the text contains "[<code>]". */
    fun encode(finding: LintFinding): String = TODO("flow language")

    /** A scenario review as JSON, or "" when it has nothing to report. */
    fun encode(report: LintReport): String = TODO("flow language")
}
