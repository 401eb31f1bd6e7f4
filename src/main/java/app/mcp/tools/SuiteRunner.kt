package app.mcp.tools

import ge.devtool.app.model.DevicePlatform
import kotlinx.coroutines.flow.StateFlow

/**
 * Runs a [RunPlan] on several devices at once (one multi-device run at a time); its state is
 * [active] and the registry's "__parallel_run__" entry.
 */
class SuiteRunner(private val state: AppState) {
    /** The current or last multi-device run; its `report` is set once it has finished. */
    val active: StateFlow<ActiveRun> get() = TODO("runs")

    /** Starts [plan]; false while a previous multi-device run is still active (or stopping). */
    fun start(plan: RunPlan): Boolean = TODO("runs")

    /** Stops every device of the multi-device run. */
    fun stop(): Unit = TODO("runs")

    /** The platforms each item (keyed by `ActiveRun.describe`) has an app id for. */
    fun planDevices(items: List<Pair<RegressionItemType, String>>): Map<String, Set<DevicePlatform>> = TODO("runs")
}
