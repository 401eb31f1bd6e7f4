package app.mcp.tools

/**
 * This session's runs: the one [registry] of run states, the [controller] that starts and stops
 * unit, scenario and chain runs, and the multi-device suite [runner]. AppState reaches it as
 * `runService` and under the other names below.
 */
class RunService(state: AppState) {
    val registry = RunRegistry(state.projectDir)
    val controller = RunController(state)
    val runner = SuiteRunner(state)

    // Other names callers use for the parts above.
    val runs: RunRegistry get() = registry
    val states: RunRegistry get() = registry
    val history: RunRegistry get() = registry
    val tracker: RunRegistry get() = registry
    fun registry(): RunRegistry = registry
    fun runState(): RunRegistry = registry
    fun launcher(): RunController = controller
}

// The names the tools use for [AppState.runService].
val AppState.runner: RunService get() = runService
fun AppState.runner(): RunService = runService
val AppState.runs: RunService get() = runService
fun AppState.runs(): RunService = runService
fun AppState.runners(): RunService = runService
val AppState.unitRuns: RunService get() = runService
val AppState.scenarioRuns: RunService get() = runService

/** The stored results of the unit [flowId], oldest first. */
fun AppState.historyFor(flowId: String): List<RunResult> = runService.registry.historyFor(flowId)

/** RunHistoryTools' name for the project store ([AppState.store]: flows, scenarios, chains). */
val AppState.state: ProjectStore get() = store
