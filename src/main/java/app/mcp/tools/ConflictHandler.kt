/*
 * Looks up one conflicted path in the session and renders its base, ours, theirs and working-copy
 * versions as one labelled text block. A failed lookup and a path with no conflict both return an
 * error result.
 */
package app.mcp.tools

import ge.devtool.app.plugin.api.mcp.McpToolResult
import kotlinx.serialization.json.JsonObject

/** Base, ours, theirs and working-copy content of a conflicted path. */
internal class ConflictHandler(
    private val args: JsonObject,
    private val tools: GitMcpTools,
) {
    suspend fun run(repo: GitSession, scope: GitState.Available): McpToolResult {
        val path = JsonArgs.getString(args, "path") ?: return McpToolResult.error("`path` is required.")
        // The path is converted with toRepoPath for the lookup, but the error message quotes it as
        // the caller gave it.
        return repo.conflictFile(tools.toRepoPath(scope, path)).fold(
            onFailure = { McpToolResult.error(it.message.orEmpty()) },
            onSuccess = { conflict ->
                if (conflict == null) {
                    McpToolResult.error("No conflicted file at '$path'.")
                } else {
                    val text = buildString {
                        appendLine("=== BASE ===")
                        appendLine(conflict.base ?: "(file didn't exist)")
                        // The OURS label shows the current branch, or the head commit when the
                        // status has no branch.
                        appendLine("=== OURS (${scope.status.branch ?: "detached at ${scope.status.head}"}) ===")
                        appendLine(conflict.ours ?: "(deleted here)")
                        appendLine("=== THEIRS (incoming) ===")
                        appendLine(conflict.theirs ?: "(deleted there)")
                        appendLine("=== WORKING COPY ===")
                        // This uses append rather than appendLine, so no newline follows the
                        // working copy.
                        append(conflict.workingCopy)
                    }
                    McpToolResult.text(text)
                }
            },
        )
    }
}
