package app.mcp.tools

import ge.devtool.app.e2e.engine.E2eFlowInput
import ge.devtool.app.e2e.engine.FlowCommandParser
import java.io.File

/**
 * Tells whether a saved unit is a watcher: its first step is `if (visible(…)) { … }`, whose
 * condition is the watcher's trigger.
 */
object WatchResolver {
    /** The open project's folder, which unit paths are relative to (set when a project opens). */
    @Volatile
    var projectDir: File? = null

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
    fun resolve(id: String, name: String, path: String, isSecondConst: Boolean = false): Resolution {
        val source = File(path).let { if (it.isAbsolute) it else File(projectDir, path) }.takeIf { it.isFile }?.readText() ?: return NotWatcher("its file $path can't be read")
        val steps = try {
            FlowCommandParser(lenient = true).parse(E2eFlowInput(id, name, source))
        } catch (e: IllegalArgumentException) {
            return NotWatcher("it doesn't read: ${e.message}")
        }
        val first = steps.firstOrNull() ?: return NotWatcher("it has no steps")
        if (first !is IfCommand) return NotWatcher("its first step is ${first.commandType}, not if (visible(…)) { … }")
        return WatchMatch(describe(first.visible), steps.size - 1)
    }

    /** [selector] written as in a flow, e.g. `id("promo_close").index(1)`. */
    private fun describe(selector: Selector): String {
        fun quoted(text: String) = "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\""
        val base = listOfNotNull(
            selector.text?.let { if (it.startsWith("@")) it else quoted(it) },
            selector.id?.let { "id(${quoted(it)})" },
            selector.description?.let { "description(${quoted(it)})" },
            selector.textRegex?.let { "textRegex(${quoted(it)})" },
        ).first()
        val anchors = listOf(
            "childOf" to selector.childOf, "below" to selector.below, "above" to selector.above,
            "leftOf" to selector.leftOf, "rightOf" to selector.rightOf,
            "containsChild" to selector.containsChild, "siblingOf" to selector.siblingOf,
        ).mapNotNull { (name, anchor) -> anchor?.let { ".$name(${describe(it)})" } }
        return base + (selector.index?.let { ".index($it)" } ?: "") + anchors.joinToString("")
    }
}
