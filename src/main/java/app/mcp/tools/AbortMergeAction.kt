/*
 * Aborts a merge in progress for an MCP tool call, logs the outcome for audit and hands the
 * session result to the shared converter.
 */
package app.mcp.tools

import ge.devtool.app.plugin.api.mcp.McpToolResult
import ge.devtool.app.storage.AuditLog

internal class AbortMergeAction(
    private val tools: GitMcpTools,
) : AvailableGitAction {
    override suspend fun invoke(repo: GitSession, available: GitState.Available): McpToolResult {
        if (!available.isMergeInProgress()) return McpToolResult.error("No merge is in progress.")
        val result = repo.abortMerge()
        // ok is true only for a Text result.
        AuditLog.log("MCP", "git_abort_merge", detail = "ok=${result is GitUpdateResult.Text}")
        return tools.toToolResult(result)
    }
}
