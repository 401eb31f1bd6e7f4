package app.mcp.tools

/**
 * One run's state in the run registry: a unit run (keyed by flow id, or "__editor_run__" for a
 * draft), a unit step of a scenario run, or the suite run ("__parallel_run__"). [passed] and the
 * `x()` functions are other forms callers use.
 */
data class RunRecord(
    /** The unit this run is of; null for a draft or a suite run. */
    val flowId: String? = null,
    val status: RunStatus = RunStatus.PENDING,
    val startedAt: Long = 0,
    /** Set once the run has ended. */
    val finishedAt: Long? = null,
    val durationMs: Long = 0,
    /** Why the run failed or stopped; null when it did not. */
    val error: String? = null,
    /** The run's output lines, the failing step marked. */
    val output: List<String> = emptyList(),
    /** The failure screenshot (a PNG path). */
    val screenshot: String? = null,
    /** The folder of the run's report (screenshots and `events.jsonl`). */
    val reportDir: String? = null,
    /** The device the run ran on (its name). */
    val device: String? = null,
    /** The project's git commit and branch when the run started. */
    val commit: String? = null,
    val branch: String? = null,
    /** The run's own label, when it has one (a suite run's preset, say). */
    val label: String? = null,
    /** The run's name (the unit's, or the suite's). */
    val name: String? = null,
    /** The names of the devices a multi-device run runs on. */
    val names: List<String> = emptyList(),
) {
    /** A finished run in history: passed or failed, from [passed]. */
    constructor(
        startedAt: Long,
        durationMs: Long,
        passed: Boolean,
        device: String?,
        error: String?,
        commit: String?,
        branch: String?,
    ) : this(
        status = if (passed) RunStatus.PASSED else RunStatus.FAILED,
        startedAt = startedAt,
        durationMs = durationMs,
        device = device,
        error = error,
        commit = commit,
        branch = branch,
    )

    val passed: Boolean get() = status == RunStatus.PASSED

    fun status(): RunStatus = status
    fun error(): String? = error
    fun output(): List<String> = output
    fun screenshot(): String? = screenshot
}
