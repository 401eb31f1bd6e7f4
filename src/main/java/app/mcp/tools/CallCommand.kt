package app.mcp.tools

import ge.devtool.app.e2e.engine.E2eCommand

/** A call of a project function ([functionName]), carrying the called function's steps. */
class CallCommand(val functionName: String, private val steps: List<E2eCommand>) : E2eCommand {
    override val commandType: String get() = "call"

    /** The called function's steps. */
    fun body(): List<E2eCommand> = steps
}
