package app.mcp.tools

/**
 * What the generated `devscenario run` command runs: a `suite`, a `scenario`
 * or a `preset`, each passed through as the command's flag.
 */
internal data class CiRun(
    val projectPath: String,
    val suite: String?,
    val scenario: String?,
    val preset: String?,
    /** Null or not positive = the flag is left out. */
    val retries: Int?,
    val failFast: Boolean,
    /** Emits `--<platform>-driver-mode in-app-sdk`. */
    val inAppSdk: Boolean,
)
