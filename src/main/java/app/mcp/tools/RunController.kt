package app.mcp.tools

import ge.devtool.app.git.GitTrust
import ge.devtool.app.model.ConnectedDevice
import ge.devtool.app.storage.AppHome
import ge.devtool.app.storage.AppLogger
import java.io.File
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Starts and stops runs on the selected device: saved units, draft sources, scenarios and chains.
 * Each run's state goes to the [RunRegistry]; a stop takes effect at the next command.
 */
class RunController(private val state: AppState) {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** Run ids (unit, scenario or chain) asked to stop; a unit's id also stops the scenario or chain running it. */
    internal val stops = ConcurrentHashMap.newKeySet<String>()

    private val registry: RunRegistry get() = state.runService.registry

    /** Runs the saved unit [id]; [updateScreenshots] saves every assertScreenshot's picture. */
    fun start(id: String, updateScreenshots: Boolean = false) {
        val file = state.store.files.value.firstOrNull { it.id == id } ?: return
        launchUnit(id, UnitJob(id, file.name, file.source, file.path), updateScreenshots, keep = true)
    }

    /** Runs a draft [source] from line [fromLine] (1-based; 0 or 1 is the start) under "__editor_run__". */
    fun runSource(source: String, fromLine: Int) {
        val lines = source.lines().drop((fromLine - 1).coerceAtLeast(0)).joinToString("\n")
        launchUnit(EDITOR_RUN, UnitJob(null, "draft", lines, null), updateScreenshots = false, keep = false)
    }

    /** Asks the run [runId] to stop at its next command. */
    fun stop(runId: String) {
        stops += runId
    }

    fun startScenario(id: String, updateScreenshots: Boolean = false) {
        val scenario = state.store.scenarios.value.firstOrNull { it.id == id } ?: return
        val device = selectedDevice() ?: return
        stops -= id
        registry.putScenario(ScenarioRun(id, RunStatus.RUNNING, System.currentTimeMillis()))
        launch("scenario $id") {
            val runner = CompositeRunner(state, device, updateScreenshots) { id in stops }
            val run = runCatching { runner.scenario(scenario, reportDir(id), registry::putScenario) }.getOrElse {
                val started = registry.scenarioRun.value?.startedAt ?: System.currentTimeMillis()
                ScenarioRun(id, RunStatus.FAILED, started, System.currentTimeMillis(), error = it.message ?: it.javaClass.simpleName)
            }
            keepResult(id, run.status, run.startedAt, run.durationMs, device, null, runner.failedStep)
            registry.putScenario(run)
        }
    }

    fun startChain(id: String) {
        val chain = state.store.chains.value.firstOrNull { it.id == id } ?: return
        val device = selectedDevice() ?: return
        stops -= id
        registry.putChain(ChainRun(id, chain.name, RunStatus.RUNNING, System.currentTimeMillis(), slots = chain.slots))
        launch("chain $id") {
            val runner = CompositeRunner(state, device, false) { id in stops }
            val run = runCatching { runner.chain(chain, reportDir(id), registry::putChain) }.getOrElse {
                AppLogger.w("RunController", "Chain $id failed", it)
                (registry.chainRun.value ?: ChainRun(id, chain.name, RunStatus.FAILED, System.currentTimeMillis()))
                    .copy(status = RunStatus.FAILED, finishedAt = System.currentTimeMillis())
            }
            val ended = run.finishedAt ?: System.currentTimeMillis()
            keepResult(id, run.status, run.startedAt, ended - run.startedAt, device, null, runner.failedStep)
            registry.putChain(run)
        }
    }

    private fun launchUnit(id: String, job: UnitJob, updateScreenshots: Boolean, keep: Boolean) {
        val now = System.currentTimeMillis()
        val device = selectedDevice() ?: return registry.putUnit(
            id, RunRecord(job.flowId, RunStatus.FAILED, now, now, error = "No online device is selected."),
        )
        stops -= id
        registry.putUnit(id, RunRecord(job.flowId, RunStatus.RUNNING, now, name = job.label, device = device.displayName))
        launch("unit $id") {
            val record = try {
                FlowExecutor(state, device, updateScreenshots, { id in stops }).runUnit(job, reportDir(id)) { registry.putUnit(id, it) }
            } catch (e: Throwable) {
                AppLogger.w("RunController", "Run $id failed", e)
                val ended = System.currentTimeMillis()
                RunRecord(job.flowId, RunStatus.FAILED, now, ended, ended - now, error = e.message ?: e.javaClass.simpleName)
            }
            if (keep) keepResult(id, record.status, record.startedAt, record.durationMs, device, record.error?.lineSequence()?.first(), null)
            val git = gitOf(state.projectDir)
            registry.putUnit(id, record.copy(commit = git.first, branch = git.second))
        }
    }

    /** Stores a full run's result in the history (passed and failed runs only), with the git commit and branch. */
    internal fun keepResult(
        ownerId: String, status: RunStatus, startedAt: Long, durationMs: Long,
        device: ConnectedDevice, error: String?, failedStep: String?,
    ) {
        if (status != RunStatus.PASSED && status != RunStatus.FAILED) return
        val (commit, branch) = gitOf(state.projectDir)
        registry.record(
            RunResult(ownerId, status, startedAt, durationMs, device.displayName, error, failedStep.takeIf { status == RunStatus.FAILED }, commit, branch),
        )
    }

    /** Runs [block] in the background with the run flag set; a crash is logged, never thrown. */
    private fun launch(what: String, block: () -> Unit) {
        scope.launch { flagged { runCatching(block).onFailure { AppLogger.w("RunController", "Run of $what failed", it) } } }
    }

    private fun selectedDevice(): ConnectedDevice? = state.devices.selectedDevice.value?.takeIf { it.isOnline }

    companion object {
        const val EDITOR_RUN = "__editor_run__"

        @PublishedApi internal val active = AtomicInteger()
        private val STAMP = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss-SSS")

        /** Runs [block] with the run flag ([FlagStore]) set while any run is active. */
        inline fun <T> flagged(block: () -> T): T {
            active.incrementAndGet()
            FlagStore.instance.set(true)
            try {
                return block()
            } finally {
                if (active.decrementAndGet() == 0) FlagStore.instance.set(false)
            }
        }

        /** A new report folder for a run of [key] under `devtool.home`/reports. */
        fun reportDir(key: String): File =
            AppHome.file("reports").resolve("${LocalDateTime.now().format(STAMP)}_${KeyNormalizer.normalize(key)}")

        /** The project's git commit (short) and branch, each null when there is none or the repository isn't trusted. */
        fun gitOf(dir: File?): Pair<String?, String?> {
            if (dir == null || GitTrust.repoRoot(dir)?.let(GitTrust::isTrusted) != true) return null to null
            fun git(vararg args: String): String? = runCatching {
                val process = ProcessBuilder(listOf("git") + args).directory(dir)
                    .redirectError(ProcessBuilder.Redirect.DISCARD).start()
                val out = process.inputStream.bufferedReader().readText().trim()
                out.takeIf { process.waitFor(10, TimeUnit.SECONDS) && process.exitValue() == 0 && it.isNotEmpty() }
            }.getOrNull()
            return git("rev-parse", "--short", "HEAD") to git("rev-parse", "--abbrev-ref", "HEAD")?.takeIf { it != "HEAD" }
        }
    }
}
