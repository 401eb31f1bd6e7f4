package app.mcp.tools

import ge.devtool.app.e2e.engine.E2eCommand

/**
 * `if (visible(<selector>)) { ... }`: when run, looks at the current screen once (no waiting) and
 * runs the steps inside the braces only when an element matches [visible]; otherwise it goes on
 * with the next step. A watcher unit starts with one.
 */
class IfCommand(val visible: Selector, private val steps: List<E2eCommand>, override val line: Int = 0) : E2eCommand {
    override val commandType: String get() = "if"

    /** The steps inside the braces. */
    fun body(): List<E2eCommand> = steps
}
