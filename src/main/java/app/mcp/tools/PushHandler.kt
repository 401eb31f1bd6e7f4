/*
 * Pushes through the session, records the branch and whether the result is Text in the audit log,
 * then converts the result into a tool result.
 */
package app.mcp.tools

import ge.devtool.app.plugin.api.mcp.McpToolResult
import ge.devtool.app.storage.AuditLog

/** `git_push`: push the current branch. */
internal class PushHandler(
    private val tools: GitMcpTools,
) {
    suspend fun run(repo: GitSession, scope: GitState.Available): McpToolResult {
        val result = repo.push()
        AuditLog.log("MCP", "git_push", null, "branch=${scope.status.branch} ok=${result is GitUpdateResult.Text}")
        return tools.toToolResult(result)
    }
}
