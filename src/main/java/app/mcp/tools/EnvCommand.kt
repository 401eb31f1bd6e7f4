package app.mcp.tools

import ge.devtool.app.e2e.engine.E2eCommand

/** `env(...)`: environment variables set for the app under test (`DYLD_` keys count as risky). */
class EnvCommand(private val variables: Map<String, String>) : E2eCommand {
    override val commandType: String get() = "env"

    /** The variables by name. */
    fun environment(): Map<String, String> = variables
}
