package app.mcp.tools

import ge.devtool.app.e2e.engine.E2eCommand

/** `forEach(...) { ... }`: steps repeated for each item. */
class ForEachCommand(private val steps: List<E2eCommand>) : E2eCommand {
    override val commandType: String get() = "forEach"

    /** The repeated steps. */
    fun body(): List<E2eCommand> = steps
}
