package app.mcp.tools

/** The `devscenario run` command CI uses for a shared run preset. */
object CiCommands {
    /**
     * The command running the preset [name] (`<suite>` stands for a suite name when the project
     * has several); [deviceCount] is how many devices the run needs.
     */
    fun build(name: String, deviceCount: Int): String = WorkflowWriter.cliCommand(
        CiRun(".", suite = "<suite>", scenario = null, preset = name, retries = null, failFast = false, inAppSdk = false),
        Platform.ANDROID,
        multipleJobs = false,
    )
}
