/*
 * Builds a plain-text status report: branch or detached head, upstream with ahead/behind counts,
 * remotes, merge state and one line per changed file.
 */
package app.mcp.tools

import ge.devtool.app.plugin.api.mcp.McpToolResult

private class StatusAction(private val tools: GitMcpTools) : AvailableGitAction {
    override suspend fun invoke(repo: GitSession, available: GitState.Available): McpToolResult {
        val status = available.status()
        val text = buildString {
            // A null branch means a detached head, so the head value is shown instead.
            appendLine("branch: ${status.branch() ?: "(detached at ${status.head()})"}")
            appendLine("upstream: ${status.upstream() ?: "none (not pushed yet)"}; ahead ${status.ahead()}, behind ${status.behind()}")
            appendLine("remotes: ${available.remotes().ifEmpty { listOf("none") }.joinToString()}")
            if (available.isMergeInProgress()) appendLine("A merge is in progress.")
            if (status.changes().isEmpty()) appendLine("No changes.")
            for (change in status.changes()) {
                val path = tools.toProjectPath(available, change.path())
                // The from part appears only when the change has an origin path, and both paths go
                // through toProjectPath.
                val from = change.from()?.let { " (from ${tools.toProjectPath(available, it)})" }.orEmpty()
                appendLine("${change.status().code()} $path$from")
            }
        }.trimEnd()
        return McpToolResult.text(text)
    }
}
