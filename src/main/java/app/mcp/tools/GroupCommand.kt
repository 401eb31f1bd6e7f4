package app.mcp.tools

import ge.devtool.app.e2e.engine.E2eCommand

/** `group`: a step with two branches of steps, the primary one and the secondary one. */
class GroupCommand(
    private val primary: List<E2eCommand>,
    private val secondary: List<E2eCommand>,
) : E2eCommand {
    override val commandType: String get() = "group"

    /** The first branch's steps. */
    fun primaryCommands(): List<E2eCommand> = primary

    /** The second branch's steps. */
    fun secondaryCommands(): List<E2eCommand> = secondary
}
