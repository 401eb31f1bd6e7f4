/*
 * Checks out a branch named in the tool arguments once it is found among the repository's
 * branches.
 */
package app.mcp.tools

import ge.devtool.app.plugin.api.mcp.McpToolResult

import kotlinx.serialization.json.JsonObject

internal class CheckoutAction(
    private val tools: GitMcpTools,
    private val args: JsonObject,
) : AvailableGitAction {
    override suspend fun invoke(repo: GitSession, available: GitState.Available): McpToolResult {
        val name = JsonArgs.getString(args, "branch")
            ?: return McpToolResult.error("`branch` is required.")
        // Matching is on the exact name, so remote branches can be picked too; find takes the
        // first match if names repeat.
        val branch = available.branches().find { it.name() == name }
            ?: return McpToolResult.error("No branch '$name'. Call git_branches for the list.")
        return tools.toToolResult(repo.checkout(branch))
    }
}
