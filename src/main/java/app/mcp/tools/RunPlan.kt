package app.mcp.tools

import ge.devtool.app.model.ConnectedDevice

/**
 * A multi-device run to start: the regression [items] (kind and id), the [devices], how items are
 * split across them, how often a failed item runs again ([retries]), and whether the other devices
 * go on after an item failed for good ([continueOnFailure]; [failFast] is its opposite).
 */
data class RunPlan(
    val items: List<Pair<RefKind, String>>,
    val devices: List<ConnectedDevice>,
    val mode: RunMode,
    val retries: Int = 0,
    val continueOnFailure: Boolean = true,
) {
    /** Other name for [mode]. */
    val split: RunMode get() = mode

    /** True when a final failure stops every device. */
    val failFast: Boolean get() = !continueOnFailure
}

/**
 * How a run is split across devices (SAME, BALANCED or MANUAL); a manual split holds each serial's
 * [assignments] (item keys as `ActiveRun.describe` gives them). [kind] is another name for [mode].
 */
data class RunMode(val mode: SplitMode, val assignments: Map<String, List<String>> = emptyMap()) {
    val kind: SplitMode get() = mode

    companion object {
        /** A manual split: each serial runs its listed items. */
        fun fromAssignments(assignments: Map<String, List<String>>): RunMode = RunMode(SplitMode.MANUAL, assignments)
    }
}
