package app.mcp.tools

import ge.devtool.app.e2e.engine.E2eCommand

/**
 * `group("label") { ... } orElse { ... }`: when run, runs the primary steps; if one of them fails,
 * runs the secondary steps instead, and the group fails only if those fail too (a group with no
 * orElse block fails as its step failed). [label] (optional) names the group in reports.
 */
class GroupCommand(
    private val primary: List<E2eCommand>,
    private val secondary: List<E2eCommand>,
    val label: String? = null,
    override val line: Int = 0,
) : E2eCommand {
    override val commandType: String get() = "group"

    /** The first branch's steps. */
    fun primaryCommands(): List<E2eCommand> = primary

    /** The second branch's steps. */
    fun secondaryCommands(): List<E2eCommand> = secondary
}
