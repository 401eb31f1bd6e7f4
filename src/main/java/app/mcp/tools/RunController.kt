package app.mcp.tools

/**
 * Starts and stops runs on the selected device: saved units, draft sources, scenarios and chains.
 * Each run's state goes to the [RunRegistry]; a stop takes effect at the next command.
 */
class RunController(private val state: AppState) {
    /** Runs the saved unit [id]; [updateScreenshots] saves every assertScreenshot's picture. */
    fun start(id: String, updateScreenshots: Boolean = false): Unit = TODO("runs")

    /** Runs a draft [source] from line [fromLine] under "__editor_run__". */
    fun runSource(source: String, fromLine: Int): Unit = TODO("runs")

    /** Asks the run [runId] to stop at its next command. */
    fun stop(runId: String): Unit = TODO("runs")

    fun startScenario(id: String, updateScreenshots: Boolean = false): Unit = TODO("runs")

    fun startChain(id: String): Unit = TODO("runs")
}
