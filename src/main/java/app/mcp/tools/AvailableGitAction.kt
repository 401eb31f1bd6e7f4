package app.mcp.tools

import ge.devtool.app.plugin.api.mcp.McpToolResult

/** One git_ tool's work on a usable repository, called as `action(repo, available)`. */
interface AvailableGitAction {
    suspend operator fun invoke(repo: GitSession, available: GitState.Available): McpToolResult
}
