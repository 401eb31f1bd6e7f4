package app.mcp.tools

import ge.devtool.app.e2e.engine.E2eCommand

/**
 * A call of a project function ([functionName]), carrying the called function's steps with its
 * arguments in place; when run, runs those steps. Flows are inlined before a run, so a runner
 * meets one only in a flow that declares its own functions.
 */
class CallCommand(val functionName: String, private val steps: List<E2eCommand>, override val line: Int = 0) : E2eCommand {
    override val commandType: String get() = "call"

    /** The called function's steps. */
    fun body(): List<E2eCommand> = steps
}
