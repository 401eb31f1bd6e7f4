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

/** `CiJob(...)` in the names the ci_workflow tool passes: device count, build command, artifact, simulator. */
internal operator fun CiJob.Companion.invoke(
    platform: Platform,
    deviceCount: Int,
    build: String,
    artifact: String,
    simulatorName: String = "iPhone 16",
): CiJob = CiJob(platform = platform, devices = deviceCount, buildCommand = build, appPath = artifact, simulator = simulatorName)
