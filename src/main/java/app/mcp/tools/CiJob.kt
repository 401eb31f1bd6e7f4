package app.mcp.tools

/**
 * One platform job of the generated workflow. When [buildCommand] and [appPath]
 * are the placeholders, the readme notes say so.
 */
internal data class CiJob(
    val platform: Platform,
    val devices: Int = 1,
    val buildCommand: String,
    val appPath: String,
    /** iOS only: the simulator model CI creates (e.g. "iPhone 16"). */
    val simulator: String = "iPhone 16",
) {
    /**
     * An empty companion lets extension members be declared on CiJob.Companion.
     */
    companion object
}
