package app.mcp.tools

/**
 * The state of a multi-device run: its [plan], one [DeviceRun] per device, the items the split
 * gave to no device ([notRun]), and, once finished, [endedAt] and the [report] folder.
 */
data class ActiveRun(
    val plan: RunPlan?,
    val devices: List<DeviceRun> = emptyList(),
    /** Item keys ([describe]) no device ran. */
    val notRun: List<String> = emptyList(),
    val startedAt: Long = 0,
    val endedAt: Long? = null,
    /** True when the run was stopped (by the user or failFast). */
    val stopped: Boolean = false,
    /** The item whose final failure stopped the run under failFast. */
    val stoppedAfter: String? = null,
    /** The finished run's report folder; null while it runs. */
    val report: String? = null,
) {
    companion object {
        /** The key of a regression item: its kind and id, e.g. "scenario:abc". */
        fun describe(type: RefKind, id: String): String = "${type.name.lowercase()}:$id"
    }
}

/** One device's part of a multi-device run: its items in run order. */
data class DeviceRun(
    val name: String,
    val serial: String,
    val items: List<ItemResult> = emptyList(),
) {
    val passed: Int get() = items.count { it.status == ItemStatus.PASSED }
    val failed: Int get() = items.count { it.status == ItemStatus.FAILED }
}

/** One scenario or chain on one device: its status, [attempts] (with retries), and timing. */
data class ItemResult(
    val name: String,
    val status: ItemStatus = ItemStatus.PENDING,
    val attempts: Int = 1,
    /** Why it failed or could not run. */
    val reason: String? = null,
    val startedAt: Long? = null,
    val endedAt: Long? = null,
    /** The failure screenshot (a PNG path). */
    val screenshot: String? = null,
)

/** Where an item of a multi-device run stands; ERROR = it could not run (no app, device lost). */
enum class ItemStatus { PENDING, RUNNING, PASSED, FAILED, ERROR }
