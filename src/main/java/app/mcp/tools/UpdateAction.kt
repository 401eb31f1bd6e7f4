/*
 * Runs an update on the session, logs the result class for audit and rewrites any conflict paths
 * before converting to a tool result.
 */
package app.mcp.tools

import ge.devtool.app.plugin.api.mcp.McpToolResult
import ge.devtool.app.storage.AuditLog

internal class UpdateAction(
    private val tools: GitMcpTools,
) : AvailableGitAction {
    override suspend fun invoke(repo: GitSession, available: GitState.Available): McpToolResult {
        val result = repo.update()
        AuditLog.log("MCP", "git_update", detail = "result=${result::class.simpleName}")
        // Conflicts come relative to the repository root; the agent passes them on project-relative.
        val paths = (result as? GitUpdateResult.Conflicts)?.paths?.map { tools.toProjectPath(available, available.root + it) }
        // A result that is not Conflicts passes through unchanged, since paths is then null.
        return tools.toToolResult(paths?.let(GitUpdateResult::Conflicts) ?: result)
    }
}
