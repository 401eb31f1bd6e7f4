package app.mcp.tools

import ge.devtool.app.e2e.engine.E2eCommand

/** `if (<condition>) { ... }`: steps that run only when the condition holds (a watcher unit starts with one). */
class IfCommand(private val steps: List<E2eCommand>) : E2eCommand {
    override val commandType: String get() = "if"

    /** The steps inside the braces. */
    fun body(): List<E2eCommand> = steps
}
