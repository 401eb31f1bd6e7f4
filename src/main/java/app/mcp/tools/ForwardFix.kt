package app.mcp.tools

/**
 * A fixed source [line] with an optional [audit] note describing the fix.
 */
data class ForwardFix(val line: String, val audit: String? = null) {
    /**
     * An empty audit string still counts as an audit.
     */
    val hasAudit: Boolean get() = audit != null
}
