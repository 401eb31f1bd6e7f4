/*
 * Gets the working-tree diff from the session, optionally for one path converted to a repository
 * path, and returns it as text or as an error.
 */
package app.mcp.tools

import ge.devtool.app.plugin.api.mcp.McpToolResult
import kotlinx.serialization.json.JsonObject

/** Diff of the working tree, optionally limited to a path. */
internal class DiffHandler(
    private val args: JsonObject,
    private val tools: GitMcpTools,
) {
    suspend fun run(repo: GitSession, scope: GitState.Available): McpToolResult {
        val path = JsonArgs.getString(args, "path")
        return repo.diff(path?.let { tools.toRepoPath(scope, it) }).fold(
            onFailure = { McpToolResult.error(it.message.orEmpty()) },
            onSuccess = { McpToolResult.text(it.ifBlank { "No differences." }) },
        )
    }
}
