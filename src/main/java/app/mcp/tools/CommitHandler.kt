package app.mcp.tools

import ge.devtool.app.plugin.api.mcp.McpToolResult
import ge.devtool.app.storage.AuditLog
import kotlinx.serialization.json.JsonObject

/** `git_commit`: commit the given paths (or the paths listed in the repository status), optionally amending. */
internal class CommitHandler(
    private val args: JsonObject,
    private val tools: GitMcpTools,
) {
    suspend fun run(repo: GitSession, scope: GitState.Available): McpToolResult {
        val message = JsonArgs.getString(args, "message").orEmpty()
        // A malformed `paths` argument fails the whole call with its message rather than falling
        // back to the conflicted paths.
        val pathsArg = JsonArgs.getStrings(args, "paths").getOrElse { return McpToolResult.error(it.message.orEmpty()) }
        // Without `paths`, every change is committed using both its old and new path; a
        // null side is dropped.
        val files = pathsArg?.map { tools.toRepoPath(scope, it) }
            ?: scope.status.changes.flatMap { listOfNotNull(it.oldPath, it.newPath) }
        // Only an explicit true amends; absent or null means a new commit.
        val amend = JsonArgs.getBoolean(args, "amend") == true
        val result = repo.commit(files, message, amend)
        AuditLog.log("MCP", "git_commit", null, "files=${files.size} ok=${result is GitUpdateResult.Text}")
        return tools.toToolResult(result)
    }
}
