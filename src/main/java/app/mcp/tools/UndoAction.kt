/*
 * Discards uncommitted changes for the paths in the tool arguments, rejecting the request if any
 * path has no pending change.
 */
package app.mcp.tools

import ge.devtool.app.plugin.api.mcp.McpToolResult
import ge.devtool.app.storage.AuditLog

import kotlinx.serialization.json.JsonObject

internal class UndoAction(
    private val tools: GitMcpTools,
    private val args: JsonObject,
) : AvailableGitAction {
    override suspend fun invoke(repo: GitSession, available: GitState.Available): McpToolResult {
        // A malformed paths argument becomes an error result carrying the parse message.
        val rawPaths = JsonArgs.getStringsOrEmpty(args, "paths")
            .getOrElse { return McpToolResult.error(it.message ?: "") }
        // Converted with toRepoPath so the paths can be looked up against the status change paths.
        val paths = rawPaths.map { tools.toRepoPath(available, it) }
        if (paths.isEmpty()) return McpToolResult.error("`paths` is required.")
        val changes = available.status().changes().associateBy { it.path() }
        // Every path is checked before anything is undone, so one unknown path leaves all files
        // untouched.
        val missing = paths.filter { it !in changes }
        if (missing.isNotEmpty()) {
            val names = missing.joinToString { tools.toProjectPath(available, it) }
            return McpToolResult.error("No uncommitted changes in: $names. Call git_status.")
        }
        val selected = paths.map { changes.getValue(it) }
        val result = repo.undoChanges(selected)
        AuditLog.log("MCP", "git_undo", detail = "files=${selected.size} ok=${result is GitUpdateResult.Text}")
        return tools.toToolResult(result)
    }
}
