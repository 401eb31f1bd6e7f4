package app.mcp.tools

import ge.devtool.app.e2e.engine.E2eCommand

/**
 * `env(KEY = "value", ...)`: when run, sets these environment variables for the app under test
 * (they apply from its next launch; `DYLD_` keys count as risky). Values are kept as written.
 */
class EnvCommand(private val variables: Map<String, String>, override val line: Int = 0) : E2eCommand {
    override val commandType: String get() = "env"

    /** The variables by name. */
    fun environment(): Map<String, String> = variables
}
