package app.mcp.tools

/**
 * Tells whether a saved unit is a watcher: its first step is `if (visible(…)) { … }`, whose
 * condition is the watcher's trigger.
 */
object WatchResolver {
    /** The outcome of [resolve]. */
    sealed interface Resolution

    /** The unit is a watcher of [target]; [extraSteps] steps after its if are ignored. */
    data class WatchMatch(val target: String, val extraSteps: Int) : Resolution

    /** The unit isn't a watcher, for [reason]. */
    data class NotWatcher(val reason: String) : Resolution

    /**
     * Reads unit [id] ([name], at [path] in the project) and resolves its trigger;
     * [isSecondConst] is the resolution mode the watcher tools ask for (true).
     */
    fun resolve(id: String, name: String, path: String, isSecondConst: Boolean = false): Resolution =
        TODO("ds parser")
}
