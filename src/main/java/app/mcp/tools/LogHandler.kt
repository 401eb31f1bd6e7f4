/*
 * Lists recent commits from the session, optionally for one path. Each commit is shown as a header
 * line followed by the files it changed.
 */
package app.mcp.tools

import ge.devtool.app.plugin.api.mcp.McpToolResult
import kotlinx.serialization.json.JsonObject

/** Recent commits, optionally limited to a path, with the files each touched. */
internal class LogHandler(
    private val args: JsonObject,
    private val tools: GitMcpTools,
) {
    suspend fun run(repo: GitSession, scope: GitState.Available): McpToolResult {
        // A missing limit defaults to 15, and any value is clamped to 1..100, so 0 gives 1 and 500
        // gives 100.
        val limit = (JsonArgs.getLong(args, "limit") ?: 15).coerceIn(1, 100).toInt()
        val path = JsonArgs.getString(args, "path")
        return repo.log(path?.let { tools.toRepoPath(scope, it) }, limit).fold(
            onFailure = { McpToolResult.error(it.message.orEmpty()) },
            onSuccess = { commits ->
                if (commits.isEmpty()) {
                    McpToolResult.text("No commits yet" + (path?.let { " for '$it'" } ?: "") + ".")
                } else {
                    // A blank line separates commits.
                    McpToolResult.text(commits.joinToString("\n\n") { commit ->
                        buildString {
                            append("${commit.hash} ${commit.author} ${commit.date}: ${commit.subject}")
                            // At most 20 files are listed per commit, so a commit with 23 files
                            // ends with "… 3 more files".
                            commit.files.take(20).forEach { append("\n  ${tools.toProjectChangeLine(scope, it)}") }
                            if (commit.files.size > 20) append("\n  … ${commit.files.size - 20} more files")
                        }
                    })
                }
            },
        )
    }
}
