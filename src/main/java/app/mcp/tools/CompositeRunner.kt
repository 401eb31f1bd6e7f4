package app.mcp.tools

import ge.devtool.app.model.ConnectedDevice
import java.io.File

/**
 * Runs saved scenarios and chains on one [device]: a scenario's units in order, a chain's slots in
 * order (scenarios, nested chains, units), each stopping at the first failure. Every unit run gets
 * a report folder under the run's root, named after the unit's id so reports can name it.
 */
class CompositeRunner(
    private val state: AppState,
    private val device: ConnectedDevice,
    updateScreenshots: Boolean,
    stopRequested: () -> Boolean,
) {
    private val controller = state.runService.controller
    private var unitId: String? = null
    private val executor = FlowExecutor(state, device, updateScreenshots, { stopRequested() || unitId?.let(controller.stops::contains) == true })
    private val files = state.store.files.value.associateBy { it.id }
    private var folders = 0

    /** The label of the unit that failed or stopped last, for the run history. */
    var failedStep: String? = null
        private set

    /** Runs [scenario] with its reports under [root]; [publish] gets the run after each change until the last. */
    fun scenario(scenario: ScenarioDefinition, root: File, publish: (ScenarioRun) -> Unit): ScenarioRun {
        var run = ScenarioRun(scenario.id, RunStatus.RUNNING, System.currentTimeMillis())
        publish(run)
        executor.startIn(state.bindings.scenarios.value.firstOrNull { it.id == scenario.id })
        var index = 0
        for (ref in scenario.units()) {
            // Only units that resolve take a key, as DevScenarioTools.resolveUnits reads them.
            val job = jobFor(ref, scenario.inlines) ?: continue
            val key = SlotKeys.keyFor(index++, ref)
            val record = runStep(job, unitDir(root, job, ref)) {
                run = run.copy(unitStatuses = run.unitStatuses + (key to it))
                publish(run)
            }
            run = run.copy(unitStatuses = run.unitStatuses + (key to record))
            if (record.status != RunStatus.PASSED) {
                failedStep = job.label
                run = run.copy(status = record.status, error = "${job.label}: ${record.error.orEmpty()}")
                break
            }
        }
        val ended = System.currentTimeMillis()
        return run.copy(
            status = if (run.status == RunStatus.RUNNING) RunStatus.PASSED else run.status,
            finishedAt = ended,
            durationMs = ended - run.startedAt,
        )
    }

    /** Runs [chain] with one report folder per unit under [root]; [publish] gets the run after each slot until the last. */
    fun chain(chain: ChainDefinition, root: File, publish: (ChainRun) -> Unit): ChainRun {
        var run = ChainRun(chain.id, chain.name, RunStatus.RUNNING, System.currentTimeMillis(), slots = chain.slots, reportDir = root.path)
        publish(run)
        executor.startIn(state.bindings.chains.value.firstOrNull { it.id == chain.id })
        var status = RunStatus.PASSED
        for ((i, ref) in chain.slots.withIndex()) {
            val key = SlotKeys.slotKeyFor(i, ref)
            run = run.copy(slotStatuses = run.slotStatuses + (key to RunStatus.RUNNING))
            publish(run)
            val slot = slot(ref, chain, root, setOf(chain.id))
            run = run.copy(
                slotStatuses = run.slotStatuses + (key to slot.status),
                outputs = run.outputs + (key to slot.output),
                screenshots = slot.screenshot?.let { run.screenshots + (key to it) } ?: run.screenshots,
            )
            publish(run)
            if (slot.status != RunStatus.PASSED) {
                status = slot.status
                break
            }
        }
        return run.copy(status = status, finishedAt = System.currentTimeMillis())
    }

    /** How one chain slot ended: its status, output lines and failure screenshot. */
    private data class Slot(val status: RunStatus, val output: List<String>, val screenshot: String? = null)

    private fun slot(ref: String, chain: ChainDefinition, root: File, open: Set<String>): Slot {
        if (ref.startsWith(ItemRefs.CHAIN_PREFIX)) {
            val id = ref.removePrefix(ItemRefs.CHAIN_PREFIX)
            val nested = state.store.chains.value.firstOrNull { it.id == id }
                ?: return failed("No chain '$id'.")
            if (id in open) return failed("Chain '${nested.name}' contains itself.")
            executor.startIn(state.bindings.chains.value.firstOrNull { it.id == id })
            val lines = mutableListOf<String>()
            for (inner in nested.slots) {
                val slot = slot(inner, nested, root, open + id)
                lines += slot.output
                if (slot.status != RunStatus.PASSED) return slot.copy(output = lines)
            }
            return Slot(RunStatus.PASSED, lines)
        }
        jobFor(ItemRefs.unitIdOf(ref) ?: ref, chain.inlines)?.let { job ->
            val record = runStep(job, unitDir(root, job, ref))
            if (record.status != RunStatus.PASSED) failedStep = job.label
            return Slot(record.status, record.output, record.screenshot.takeIf { record.status == RunStatus.FAILED })
        }
        val scenario = state.store.scenarios.value.firstOrNull { it.id == ref } ?: return failed("No scenario or unit '$ref'.")
        val run = scenario(scenario, root) {}
        val records = run.unitStatuses.values
        val failure = records.firstOrNull { it.status != RunStatus.PASSED }
        return Slot(run.status, records.flatMap { it.output }, failure?.screenshot)
    }

    /**
     * Runs [job] as a step: a saved unit's record is RUNNING under its flowId meanwhile and its
     * latest run after, so stop_run with the flowId stops the scenario or chain at the next command.
     */
    private fun runStep(job: UnitJob, dir: File, progress: (RunRecord) -> Unit = {}): RunRecord {
        unitId = job.flowId?.also { controller.stops -= it }
        fun keep(record: RunRecord) = job.flowId?.let { state.runService.registry.putUnit(it, record) }
        return executor.runUnit(job, dir) { keep(it); progress(it) }.also(::keep)
    }

    private fun failed(message: String): Slot {
        failedStep = message
        return Slot(RunStatus.FAILED, listOf("❌ $message"))
    }

    /** The unit a scenario step or chain slot runs: an inline step of [inlines], or a saved unit. */
    private fun jobFor(ref: String, inlines: Map<String, InlineStep>): UnitJob? =
        if (ItemRefs.isUnitRef(ref)) inlines[ref]?.let { UnitJob(null, it.label, it.source, null) }
        else files[ref]?.let { UnitJob(ref, it.name, it.source, it.path) }

    /** The next unit report folder under [root]: its position, then the unit's id or inline ref. */
    private fun unitDir(root: File, job: UnitJob, ref: String): File =
        File(root, "%02d_%s".format(++folders, KeyNormalizer.normalize(job.flowId ?: ref)))
}
