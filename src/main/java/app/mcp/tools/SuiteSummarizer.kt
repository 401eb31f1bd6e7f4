package app.mcp.tools

import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

/** Reduces an [ActiveRun] into its JSON snapshot, pulling the earliest failing
 * item's report directory and raw-output tail when one exists. */
object SuiteSummarizer {

    /**
     * Builds the JSON resource snapshot for one suite [run].
     *
     * @param run the active run being summarised
     * @param notes session-level notes, emitted as `notes[]`
     * @param outputLines the run's combined output, used to resolve failure detail
     * @param runError when non-blank, the run is reported FAILED; it is emitted as
     *   `error` when no item failed
     * @param formatter maps the first failure's output lines to the failure report dir
     */
    fun summarize(
        run: ActiveRun,
        notes: List<String>,
        outputLines: List<String>,
        runError: String?,
        formatter: (List<String>) -> String,
    ): SuiteRunResult {
        val results = run.devices.flatMap { it.items }
        val failed = results.count { it.status == ItemStatus.FAILED }
        // Unresolved tests: per-device items neither PASSED nor FAILED, plus any test
        // the cross-device split assigned to no device at all.
        val notRun = results.count { it.status != ItemStatus.PASSED && it.status != ItemStatus.FAILED } +
            run.notRun.size
        val earliest = earliestFailure(run.devices)
        // Output lines are resolved by the earliest failure's device serial, not by item name.
        val firstFailureLines = earliest?.let { DeviceLines.linesFor(outputLines, it.first.serial) }
        val failureReportDir = firstFailureLines?.let { formatter(it) }
        val summary = buildJsonObject {
            put("status", statusOf(run, failed, notRun, runError))
            run.plan?.let { put("split", it.split.kind.name.lowercase()) }
            // A run without an end time reports 0 rather than elapsed time so far; startedAt 1000
            // with endedAt 4500 gives 3500.
            put("durationMs", (run.endedAt ?: run.startedAt) - run.startedAt)
            put("passed", results.count { it.status == ItemStatus.PASSED })
            put("failed", failed)
            // Count of unresolved/unassigned tests. Omitted when 0.
            if (notRun > 0) put("notRun", notRun)
            // With no failed item, a non-blank run error is surfaced as `error`.
            if (failed == 0 && !runError.isNullOrBlank()) {
                put("error", runError)
            }
            run.stoppedAfter?.let { put("stoppedAfter", it) }
            if (notes.isNotEmpty()) putJsonArray("notes") { notes.forEach { add(it) } }
            putJsonArray("devices") { run.devices.forEach { add(buildJsonObject { addDevice(it) }) } }
            // firstFailure needs resolved output lines too, so a failed item alone does not
            // produce this block.
            if (earliest != null && firstFailureLines != null) {
                put("firstFailure", buildJsonObject { addFirstFailure(earliest.first, earliest.second, firstFailureLines, failureReportDir) })
            }
        }
        // failureReportDir comes from the formatter and is null when nothing failed or no output
        // lines were resolved for the failing device's serial.
        return SuiteRunResult(summary, failureReportDir = failureReportDir, failureScreenshot = earliest?.second?.screenshot)
    }

    private fun JsonObjectBuilder.addDevice(device: DeviceRun) {
        put("device", device.name)
        put("serial", device.serial)
        put("passed", device.passed)
        put("failed", device.failed)
        putJsonArray("items") {
            device.items.forEach { item ->
                add(buildJsonObject {
                    put("item", item.name)
                    put("status", item.status.name)
                    // attempts is emitted only for retried items, so a missing value means one
                    // attempt.
                    if (item.attempts > 1) put("attempts", item.attempts)
                    // Reasons are listed per item only for ERROR items; a failure's reason appears
                    // under firstFailure instead.
                    if (item.status == ItemStatus.ERROR) item.reason?.let { put("reason", it) }
                    durationOf(item)?.let { put("durationMs", it) }
                })
            }
        }
    }

    private fun JsonObjectBuilder.addFirstFailure(
        device: DeviceRun,
        item: ItemResult,
        lines: List<String>,
        reportDir: String?,
    ) {
        put("item", item.name)
        put("device", device.name)
        put("serial", device.serial)
        // The item's own reason takes precedence; otherwise the text after the first '❌' is used,
        // so "step 3 ❌ Timeout " yields "Timeout".
        val error = item.reason ?: lines.firstOrNull { '❌' in it }?.substringAfter('❌')?.trim()
        error?.let { put("error", it) }
        item.screenshot?.let { put("screenshot", it) }
        // Only the last 30 of the failing device's lines are kept.
        putJsonArray("lastOutput") { OutputLines.lastLines(lines, 30).forEach { add(it) } }
        reportDir?.let { put("reportDir", it) }
    }

    // PASSED requires that nothing failed, every test actually ran, and no run error
    // was given; a stopped run is always STOPPED.
    private fun statusOf(run: ActiveRun, failed: Int, notRun: Int, runError: String?): String = when {
        run.stopped -> "STOPPED"
        failed > 0 || notRun > 0 || !runError.isNullOrBlank() -> "FAILED"
        else -> "PASSED"
    }

    private fun durationOf(item: ItemResult): Long? {
        // durationMs is omitted unless both timestamps are present.
        val started = item.startedAt ?: return null
        val ended = item.endedAt ?: return null
        return ended - started
    }

    /** The earliest-**ended** failing item across all devices, for the `firstFailure`
     * block, or null when nothing failed. Items without an end time sort last. */
    private fun earliestFailure(devices: List<DeviceRun>): Pair<DeviceRun, ItemResult>? =
        devices.flatMap { d -> d.items.filter { it.status == ItemStatus.FAILED }.map { d to it } }
            .minByOrNull { pair -> pair.second.endedAt ?: Long.MAX_VALUE }
}
