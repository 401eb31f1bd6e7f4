package app.mcp.tools

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * The one registry of this session's run states: unit runs, the scenario and chain runs, the
 * suite run and its per-device runs, plus the stored results of past runs. Every name callers use
 * for these (`map`, `runs`, `records()`, `scenario`, `scenarioRun()`, ...) reads the same flows.
 */
class RunRegistry {
    /** Unit runs by id (the flow id, or "__editor_run__" for a draft): each one's latest state. */
    val unitRuns: StateFlow<Map<String, RunRecord>> = MutableStateFlow(emptyMap())

    /** The latest scenario run on the selected device, or null before any. */
    val scenarioRun: StateFlow<ScenarioRun?> = MutableStateFlow(null)

    /** The latest chain run on the selected device, or null before any. */
    val chainRun: StateFlow<ChainRun?> = MutableStateFlow(null)

    /** Multi-device runs by id; the suite run is "__parallel_run__". */
    val parallel: StateFlow<Map<String, RunRecord>> = MutableStateFlow(emptyMap())

    /** The scenario and chain runs of a suite run, one per device serial. */
    val multiDevice = MultiDevice(MutableStateFlow(emptyMap()), MutableStateFlow(emptyMap()))

    /** Stored results of past full runs (units, scenarios, chains), oldest first. */
    val results: StateFlow<List<RunResult>> get() = TODO("runs")

    /** The stored results of one unit, scenario or chain. */
    fun historyFor(ownerId: String): List<RunResult> = results.value.filter { it.ownerId == ownerId }

    // Other names callers use.
    val map: StateFlow<Map<String, RunRecord>> get() = unitRuns
    val runs: StateFlow<Map<String, RunRecord>> get() = unitRuns
    fun records(): StateFlow<Map<String, RunRecord>> = unitRuns
    val scenario: StateFlow<ScenarioRun?> get() = scenarioRun
    val chain: StateFlow<ChainRun?> get() = chainRun
    fun scenarioRun(): StateFlow<ScenarioRun?> = scenarioRun
    fun chainRun(): StateFlow<ChainRun?> = chainRun

    /** A suite run's scenario and chain runs, by device serial. */
    class MultiDevice(
        val scenarioRuns: StateFlow<Map<String, ScenarioRun>>,
        val chainRuns: StateFlow<Map<String, ChainRun>>,
    )
}
