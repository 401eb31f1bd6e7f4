package app.mcp.tools

import kotlinx.serialization.Serializable

/**
 * One watcher of a scenario or chain: unit [unitId] (its first step is `if (visible(…)) { … }`)
 * may run at most [maxRuns] times per scenario run; 0 means no limit.
 */
@Serializable
data class WatcherEntry(val unitId: String, val maxRuns: Int = 5) {
    companion object {
        /** The run limits a watcher may have, in the order tools show them. */
        fun allowedRunLimits(): List<Int> = listOf(1, 3, 5, 10, 0)
    }
}

/** The units the watchers watch with, as references for delete checks. */
fun onSlotsOf(watchers: List<WatcherEntry>): List<String> = watchers.map { it.unitId }
