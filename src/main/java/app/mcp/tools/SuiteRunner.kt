/*
 * Runs a plan's scenarios and chains on several devices in parallel and publishes progress both as
 * an ActiveRun flow and as the registry's parallel entry. start records the run under a lock and
 * launches runPlan, which builds one item queue per device from the split mode, starts one
 * deviceLoop per device and calls finish when every loop ends. The loops share the stopAsked flag,
 * the current flow and the output list, which is guarded by its own lock. start must put the
 * registry entry before any loop runs, because the loops and finish read it back with getValue.
 */
package app.mcp.tools

import ge.devtool.app.model.ConnectedDevice
import ge.devtool.app.model.DevicePlatform
import java.io.File
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch

/**
 * Runs a [RunPlan] on several devices at once (one multi-device run at a time); its state is
 * [active] and the registry's "__parallel_run__" entry.
 */
class SuiteRunner(private val state: AppState) {
    /**
     * A null plan means no run has started yet, so the first start is accepted.
     */
    private val current = MutableStateFlow(ActiveRun(null))
    /**
     * Read by stop, by fail-fast, between items and attempts, and by each CompositeRunner's stop
     * check.
     */
    private val stopAsked = AtomicBoolean(false)
    /**
     * With a SupervisorJob, one device's coroutine failing does not cancel the other devices'
     * coroutines.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val registry: RunRegistry get() = state.runService.registry

    /** The current or last multi-device run; its `report` is set once it has finished. */
    val active: StateFlow<ActiveRun> get() = current

    /** Starts [plan]; false while a previous multi-device run is still active (or stopping). */
    fun start(plan: RunPlan): Boolean {
        synchronized(this) {
            // A run is busy from the moment its plan is set until finish sets its report.
            if (current.value.plan != null && current.value.report == null) return false
            stopAsked.set(false)
            val now = System.currentTimeMillis()
            current.value = ActiveRun(plan, plan.devices.map { DeviceRun(it.displayName, it.serial) }, startedAt = now)
            registry.putParallel(PARALLEL, RunRecord(status = RunStatus.RUNNING, startedAt = now, name = "suite", names = plan.devices.map { it.displayName }))
        }
        // Launched outside the lock, so start returns before any item runs.
        scope.launch { RunController.flagged { runPlan(plan) } }
        return true
    }

    /** Stops every device of the multi-device run. */
    fun stop() {
        stopAsked.set(true)
        // A run that already has a report keeps its state; a running one is only flagged, and the
        // loops stop at their next check.
        current.update { if (it.report == null) it.copy(stopped = true) else it }
    }

    /** The platforms each item (keyed by `ActiveRun.describe`) has an app id for. */
    fun planDevices(items: List<Pair<RefKind, String>>): Map<String, Set<DevicePlatform>> {
        val platforms = appPlatforms()
        // Every item gets the same platform set, e.g. profiles holding only Android ids give each
        // item {ANDROID}, so in SAME mode iOS devices get empty queues.
        return items.associate { (type, id) -> ActiveRun.describe(type, id) to platforms }
    }

    /**
     * The platforms the app profiles (the active one, else all) have an id for; every platform when
     * the project has no profile, since nothing then ties its runs to one app.
     */
    private fun appPlatforms(): Set<DevicePlatform> {
        // If reading the profiles fails, the list is empty, which then allows every platform.
        val profiles = runCatching { state.appProfiles.activeProfileFlow.value?.let(::listOf) ?: state.appProfiles.profiles.value }
            .getOrDefault(emptyList())
        if (profiles.isEmpty()) return DevicePlatform.entries.toSet()
        return buildSet {
            if (profiles.any { !it.androidPackageId.isNullOrBlank() }) add(DevicePlatform.ANDROID)
            if (profiles.any { !it.iosAppId.isNullOrBlank() }) add(DevicePlatform.IOS)
        }
    }

    private suspend fun runPlan(plan: RunPlan) {
        val root = RunController.reportDir("suite")
        val output = mutableListOf<String>()
        // associateBy keeps the last item per described key, so an item listed twice runs once per
        // queue.
        val keys = plan.items.associateBy { ActiveRun.describe(it.first, it.second) }
        val platforms = planDevices(plan.items)
        // In SAME mode each device gets its own copy of its platform's items. In MANUAL mode it
        // gets the keys assigned to its serial. In BALANCED mode the devices of one platform poll
        // one shared queue, so each item runs once per platform.
        val queues = when (plan.mode.mode) {
            SplitMode.SAME -> plan.devices.associate { d -> d.serial to queueOf(keys.keys.filter { d.platform in platforms[it].orEmpty() }) }
            SplitMode.MANUAL -> plan.devices.associate { d -> d.serial to queueOf(plan.mode.assignments[d.serial].orEmpty()) }
            // One queue per platform, shared by the platform's devices.
            SplitMode.BALANCED -> plan.devices.map { it.platform }.distinct()
                .associateWith { p -> queueOf(keys.keys.filter { p in platforms[it].orEmpty() }) }
                .let { byPlatform -> plan.devices.associate { it.serial to byPlatform.getValue(it.platform) } }
        }
        if (plan.mode.mode != SplitMode.BALANCED) {
            // Every device's items are known up front, so the ones never reached stay PENDING.
            current.update { run -> run.copy(devices = run.devices.map { d -> d.copy(items = queues[d.serial].orEmpty().map { ItemResult(nameOf(keys[it])) }) }) }
        }
        try {
            // The finally block makes finish run even when a loop throws or the scope is
            // cancelled.
            plan.devices.map { device ->
                scope.launch { deviceLoop(plan, device, queues.getValue(device.serial), keys, root, output) }
            }.joinAll()
        } finally {
            // A balanced run's items still queued were taken by no device.
            val left = if (plan.mode.mode == SplitMode.BALANCED) queues.values.distinct().flatten().distinct() else emptyList()
            // Leftover names become notRun, and any leftover keeps the run from being PASSED.
            finish(root, output, left.map { nameOf(keys[it]) })
        }
    }

    private fun queueOf(keys: List<String>) = ConcurrentLinkedQueue(keys)

    /** Runs [queue]'s items on [device] one after another, each again up to `retries` times after a failure. */
    private fun deviceLoop(
        plan: RunPlan, device: ConnectedDevice, queue: ConcurrentLinkedQueue<String>,
        keys: Map<String, Pair<RefKind, String>>, root: File, output: MutableList<String>,
    ) {
        // Outside BALANCED mode, the device alone polls its queue in the order its prefilled items
        // were listed, so a counter matches each item's index.
        var position = 0
        while (!stopAsked.get()) {
            val key = queue.poll() ?: break
            val item = keys[key]
            // In BALANCED mode, items are appended as they are taken, and the new row's index is
            // used.
            val index = if (plan.mode.mode == SplitMode.BALANCED) addItem(device.serial, ItemResult(nameOf(item))) else position++
            val started = System.currentTimeMillis()
            var attempts = 0
            var outcome: Outcome
            // Retries are counted after the first attempt. With retries = 2: attempts 1 and 2 fail
            // and retry (1 ≤ 2, 2 ≤ 2), and attempt 3 failing ends the loop (3 > 2).
            do {
                attempts++
                setItem(device.serial, index) { it.copy(status = ItemStatus.RUNNING, attempts = attempts, startedAt = started) }
                // Each attempt writes to its own folder, e.g. "<serial>/<normalized key>-2" for
                // the second attempt.
                outcome = runItem(device, item, File(root, "${device.serial}/${KeyNormalizer.normalize(key)}-$attempts"))
                // The shared output list and the registry snapshot are updated together under one
                // lock. Each line carries the device prefix, and the closing "Report: " line names
                // the attempt's folder.
                synchronized(output) {
                    output += (outcome.lines + (SerialFormatter.REPORT_PREFIX + outcome.dir)).map { DeviceLines.prefixOf(device.serial) + it }
                    registry.putParallel(PARALLEL, registry.parallel.value.getValue(PARALLEL).copy(output = output.toList()))
                }
            } while (outcome.status == RunStatus.FAILED && attempts <= plan.retries && !stopAsked.get())
            // STOPPED or any other status counts as ERROR, and finish counts ERROR items as items
            // that could not run.
            val status = when (outcome.status) {
                RunStatus.PASSED -> ItemStatus.PASSED
                RunStatus.FAILED -> ItemStatus.FAILED
                else -> ItemStatus.ERROR
            }
            setItem(device.serial, index) {
                it.copy(status = status, reason = outcome.error, endedAt = System.currentTimeMillis(), screenshot = outcome.screenshot)
            }
            // compareAndSet lets only the first failing device record stoppedAfter. It does
            // nothing when a stop was already asked.
            if (status == ItemStatus.FAILED && plan.failFast && stopAsked.compareAndSet(false, true)) {
                current.update { it.copy(stopped = true, stoppedAfter = nameOf(item)) }
            }
        }
    }

    /** One attempt of an item: how it ended, its output lines, failure screenshot and report folder. */
    private data class Outcome(val status: RunStatus, val error: String?, val lines: List<String>, val screenshot: String?, val dir: String)

    private fun runItem(device: ConnectedDevice, item: Pair<RefKind, String>?, dir: File): Outcome {
        val runner = CompositeRunner(state, device, false) { stopAsked.get() }
        val started = System.currentTimeMillis()
        /**
         * An id no longer in the store ends as STOPPED with a reason, which becomes an ERROR item.
         */
        return when (item?.first) {
            RefKind.SCENARIO -> {
                val scenario = state.store.scenarios.value.firstOrNull { it.id == item.second }
                    ?: return Outcome(RunStatus.STOPPED, "No scenario '${item.second}'.", emptyList(), null, dir.path)
                val run = runner.scenario(scenario, dir) { registry.putDeviceScenario(device.serial, it) }
                // Kept once per attempt with the runner's failed step; the registry then gets the
                // final device scenario record.
                controller.keepResult(scenario.id, run.status, started, run.durationMs, device, null, runner.failedStep)
                registry.putDeviceScenario(device.serial, run)
                val records = run.unitStatuses.values
                // The item's output is every unit's lines; its screenshot is the first failed
                // unit's.
                Outcome(run.status, run.error.ifBlank { null }, records.flatMap { it.output }, records.firstOrNull { it.status == RunStatus.FAILED }?.screenshot, dir.path)
            }
            RefKind.CHAIN -> {
                val chain = state.store.chains.value.firstOrNull { it.id == item.second }
                    ?: return Outcome(RunStatus.STOPPED, "No chain '${item.second}'.", emptyList(), null, dir.path)
                val run = runner.chain(chain, dir) { registry.putDeviceChain(device.serial, it) }
                controller.keepResult(chain.id, run.status, started, System.currentTimeMillis() - started, device, null, runner.failedStep)
                registry.putDeviceChain(device.serial, run)
                // The failed step is reported as the error only when the chain did not pass.
                Outcome(run.status, runner.failedStep?.takeIf { run.status != RunStatus.PASSED }, run.outputs.values.flatten(), run.screenshots.values.firstOrNull(), dir.path)
            }
            else -> Outcome(RunStatus.STOPPED, "Not a scenario or chain.", emptyList(), null, dir.path)
        }
    }

    private val controller: RunController get() = state.runService.controller

    private fun finish(root: File, output: List<String>, notRun: List<String>) {
        val ended = System.currentTimeMillis()
        // Creates the report root even when no item wrote into it.
        root.mkdirs()
        val run = current.value
        val results = run.devices.flatMap { it.items }
        val errors = results.count { it.status == ItemStatus.ERROR }
        // STOPPED applies only to a user stop, because a fail-fast stop sets stoppedAfter and so
        // ends as FAILED. PENDING items that were never reached also make the run FAILED.
        val status = when {
            stopAsked.get() && run.stoppedAfter == null -> RunStatus.STOPPED
            results.all { it.status == ItemStatus.PASSED } && notRun.isEmpty() -> RunStatus.PASSED
            else -> RunStatus.FAILED
        }
        registry.putParallel(
            PARALLEL,
            registry.parallel.value.getValue(PARALLEL).copy(
                status = status, finishedAt = ended, durationMs = ended - run.startedAt, output = synchronized(output) { output.toList() },
                error = if (errors > 0) "$errors item(s) could not run." else null, reportDir = root.path,
            ),
        )
        // Setting the report marks the run finished, so start accepts a new plan.
        current.update { it.copy(notRun = notRun, endedAt = ended, report = root.path) }
    }

    private fun nameOf(item: Pair<RefKind, String>?): String = when (item?.first) {
        RefKind.SCENARIO -> "scenario '${state.store.scenarios.value.firstOrNull { it.id == item.second }?.name ?: item.second}'"
        RefKind.CHAIN -> "chain '${state.store.chains.value.firstOrNull { it.id == item.second }?.name ?: item.second}'"
        else -> "unknown item"
    }

    private fun addItem(serial: String, item: ItemResult): Int {
        var index = 0
        // update may rerun its lambda, so index is reassigned each time and the last run's value
        // is returned.
        current.update { run ->
            run.copy(devices = run.devices.map { d -> if (d.serial == serial) d.copy(items = (d.items + item).also { index = it.lastIndex }) else d })
        }
        return index
    }

    /**
     * Changes only the row at index on the device with the matching serial; other rows and devices
     * are copied unchanged.
     */
    private fun setItem(serial: String, index: Int, change: (ItemResult) -> ItemResult) = current.update { run ->
        run.copy(devices = run.devices.map { d ->
            if (d.serial != serial) d else d.copy(items = d.items.mapIndexed { i, item -> if (i == index) change(item) else item })
        })
    }

    companion object {
        /** The registry id of the multi-device run. */
        const val PARALLEL = "__parallel_run__"
    }
}
