package app.mcp.tools

/** A scenario review: each finding is one readable advice line (empty: nothing to report). */
data class LintReport(val findings: List<String>)
