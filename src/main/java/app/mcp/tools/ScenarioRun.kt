package app.mcp.tools

/**
 * One run of a saved scenario: its units in order, each unit's record keyed by
 * `SlotKeys.keyFor(index, ref)` in [unitStatuses]. The `x()` functions are other forms callers use.
 */
data class ScenarioRun(
    val scenarioId: String,
    val status: RunStatus,
    val startedAt: Long,
    val finishedAt: Long? = null,
    val durationMs: Long = 0,
    /** Why the scenario failed or stopped; blank when it did not. */
    val error: String = "",
    val unitStatuses: Map<String, RunRecord> = emptyMap(),
) {
    fun scenarioId(): String = scenarioId
    fun status(): RunStatus = status
    fun startedAt(): Long = startedAt
    fun durationMs(): Long = durationMs
    fun error(): String = error
    fun units(): Map<String, RunRecord> = unitStatuses
}
