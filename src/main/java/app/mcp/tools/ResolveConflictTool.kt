package app.mcp.tools

import ge.devtool.app.plugin.api.mcp.McpToolResult
import ge.devtool.app.storage.AuditLog
import kotlinx.serialization.json.JsonObject

/**
 * `git_resolve_conflict` — write the final content for a conflicted file.
 */
internal class ResolveConflictTool(
    private val arguments: JsonObject,
    private val tools: GitMcpTools,
) {
    /**
     * Checks both arguments, confirms the path is still listed as conflicted in the given state,
     * then writes the content through the session and records an audit entry.
     */
    suspend fun runWith(session: GitSession, state: GitState.Available): McpToolResult {
        val path = JsonArgs.getString(arguments, "path")
            ?: return McpToolResult.error("`path` is required.")
        val content = JsonArgs.getString(arguments, "content")
            ?: return McpToolResult.error("`content` is required.")
        // Matches on the repo-relative form of `path`, and only entries whose kind name is exactly
        // "Conflict" count, so other kinds are rejected.
        val inConflict = state.repo.conflicts.any { it.path == tools.toRepoPath(state, path) && it.kind.name == "Conflict" }
        if (!inConflict) return McpToolResult.error("'$path' isn't in conflict. Call git_status.")
        val repoPath = tools.toRepoPath(state, path)
        val result = session.resolveConflict(repoPath, content)
        // The `ok` flag is true only when the session returns a `GitUpdateResult.Text`.
        AuditLog.log("MCP", "git_resolve_conflict", null, "path=$path ok=${result is GitUpdateResult.Text}")
        return tools.toToolResult(result)
    }
}
