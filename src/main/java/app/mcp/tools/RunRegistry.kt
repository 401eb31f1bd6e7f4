package app.mcp.tools

import ge.devtool.app.storage.AppHome
import ge.devtool.app.storage.AppLogger
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.serialization.json.Json

/**
 * The one registry of this session's run states: unit runs, the scenario and chain runs, the
 * suite run and its per-device runs, plus the stored results of past runs. Every name callers use
 * for these (`map`, `runs`, `records()`, `scenario`, `scenarioRun()`, ...) reads the same flows.
 */
class RunRegistry(private val projectDir: File?) {
    private val units = MutableStateFlow<Map<String, RunRecord>>(emptyMap())
    private val scenarioState = MutableStateFlow<ScenarioRun?>(null)
    private val chainState = MutableStateFlow<ChainRun?>(null)
    private val parallelRuns = MutableStateFlow<Map<String, RunRecord>>(emptyMap())
    private val deviceScenarios = MutableStateFlow<Map<String, ScenarioRun>>(emptyMap())
    private val deviceChains = MutableStateFlow<Map<String, ChainRun>>(emptyMap())

    /** Unit runs by id (the flow id, or "__editor_run__" for a draft): each one's latest state. */
    val unitRuns: StateFlow<Map<String, RunRecord>> get() = units

    /** The latest scenario run on the selected device, or null before any. */
    val scenarioRun: StateFlow<ScenarioRun?> get() = scenarioState

    /** The latest chain run on the selected device, or null before any. */
    val chainRun: StateFlow<ChainRun?> get() = chainState

    /** Multi-device runs by id; the suite run is "__parallel_run__". */
    val parallel: StateFlow<Map<String, RunRecord>> get() = parallelRuns

    /** The scenario and chain runs of a suite run, one per device serial. */
    val multiDevice = MultiDevice(deviceScenarios, deviceChains)

    /** Stored results of past full runs (units, scenarios, chains), oldest first. */
    val results: StateFlow<List<RunResult>> get() = stored

    private val stored: MutableStateFlow<List<RunResult>> by lazy { MutableStateFlow(readHistory()) }

    /** This project's history file under `devtool.home`, or null without a project. */
    private val historyFile: File? get() = projectDir?.absoluteFile?.let { dir ->
        AppHome.file("run-history").resolve("${KeyNormalizer.normalize(dir.name)}-${Integer.toHexString(dir.path.hashCode())}.jsonl")
    }

    private fun readHistory(): List<RunResult> = historyFile?.takeIf { it.isFile }?.readLines().orEmpty()
        .mapNotNull { line -> runCatching { Json.decodeFromString<RunResult>(line) }.getOrNull() }

    /** Appends [result] to the history, in memory and in the history file. */
    @Synchronized
    fun record(result: RunResult) {
        stored.update { it + result }
        runCatching {
            historyFile?.apply { parentFile.mkdirs() }?.appendText(Json.encodeToString(RunResult.serializer(), result) + "\n")
        }.onFailure { AppLogger.w("RunRegistry", "Couldn't write the run history", it) }
    }

    /** Sets unit run [id]'s state. */
    fun putUnit(id: String, record: RunRecord) = units.update { it + (id to record) }

    fun putScenario(run: ScenarioRun) { scenarioState.value = run }

    fun putChain(run: ChainRun) { chainState.value = run }

    fun putParallel(id: String, record: RunRecord) = parallelRuns.update { it + (id to record) }

    fun putDeviceScenario(serial: String, run: ScenarioRun) =
        deviceScenarios.update { it + (serial to run) }

    fun putDeviceChain(serial: String, run: ChainRun) =
        deviceChains.update { it + (serial to run) }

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
