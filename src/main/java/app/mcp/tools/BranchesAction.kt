/*
 * Renders each branch of the available repository as one text line with its upstream and
 * ahead/behind markers.
 */
package app.mcp.tools

import ge.devtool.app.plugin.api.mcp.McpToolResult

internal class BranchesAction : AvailableGitAction {
    override suspend fun invoke(repo: GitSession, available: GitState.Available): McpToolResult {
        // Only a local branch matching the status branch gets '* '; each line is trimmed because a
        // branch without markers would otherwise end in a space.
        val text = available.branches().joinToString("\n") { branch ->
            val current = if (!branch.isRemote() && branch.name() == available.status().branch()) "* " else "  "
            val remote = if (branch.isRemote()) "remote " else ""
            (current + remote + branch.name() + " " + listOfNotNull(
                branch.upstream()?.let { "→ $it" },
                branch.ahead().takeIf { it > 0 }?.let { "↑$it" },
                branch.behind().takeIf { it > 0 }?.let { "↓$it" },
            ).joinToString(" ")).trimEnd()
        }
        // An empty branch list joins to a blank string.
        return McpToolResult.text(text.ifBlank { "No branches yet (no commits)." })
    }
}
