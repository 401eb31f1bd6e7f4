/*
 * Creates a branch through the Git session from the `name` argument and converts the session's
 * result into a tool result.
 */
package app.mcp.tools

import ge.devtool.app.plugin.api.mcp.McpToolResult
import kotlinx.serialization.json.JsonObject

/** Creates a branch with the given name. */
internal class BranchCreateHandler(
    private val args: JsonObject,
    private val tools: GitMcpTools,
) {
    suspend fun run(repo: GitSession, scope: GitState.Available): McpToolResult {
        val name = JsonArgs.getString(args, "name")
        // Names that are missing, empty or whitespace-only are rejected before the repository is
        // touched.
        if (name.isNullOrBlank()) return McpToolResult.error("`name` is required.")
        return tools.toToolResult(repo.createBranch(name))
    }
}
