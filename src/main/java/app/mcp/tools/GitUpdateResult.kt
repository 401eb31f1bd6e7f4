package app.mcp.tools

/** The outcome of a Git command that changes the repository; all but [Text] are failures. */
sealed interface GitUpdateResult {
    /** Done, with what Git said (may be blank). */
    data class Text(val text: String) : GitUpdateResult

    /** Failed, with two parts of the message (either may be blank). */
    data class DualMessage(val first: String, val second: String) : GitUpdateResult

    /** The remote refused the push because it has newer commits. */
    data class Rejected(val message: String) : GitUpdateResult

    /** The update stopped on conflicts in these paths, relative to the repository root. */
    data class Conflicts(val paths: List<String>) : GitUpdateResult
}
