/*
 * Exposes one read-only MCP tool that reports past run results for a unit, scenario or chain. The
 * handler first checks that exactly one id is given, then looks the owner up in the session state.
 * Unit runs come from session.historyFor and are mapped through toRun. Scenario and chain runs
 * share the session's scenario results list, which is filtered by owner id and mapped through
 * toRunFromResult. formatHistory then sorts the records by start time, keeps the newest up to the
 * limit and uses RunStatistics for the pass rate and verdict.
 */
package app.mcp.tools

import ge.devtool.app.plugin.api.mcp.McpTool
import ge.devtool.app.plugin.api.mcp.McpToolResult
import ge.devtool.app.plugin.api.mcp.McpToolTier
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * `get_run_history`: the last results of one flow, scenario or chain, so an agent can tell
 * flaky from broken from newly-broken.
 */
object RunHistoryTools {

    /**
     * The tool reads the session inside its handler, so it sees the flows and history as they are
     * when it is invoked.
     */
    fun tools(session: AppState): List<McpTool> = listOf(historyTool(session))

    private fun historyTool(session: AppState) = FlowMcpTools.newTool(
        name = "get_run_history",
        description = "Past results of one unit (`flowId`), scenario (`scenarioId`) or chain " +
            "(`chainId`), ids as list_flows / get_project_structure return them. Gives the pass " +
            "rate, a verdict (passing, failing, broken since a run, new failure, flaky, fixed) " +
            "and one line per run, newest first: time, status, duration, device, " +
            "commit@branch and the first error line. Use it to tell a flaky unit from a broken " +
            "one and when it started failing. Only full runs from the Run button, run_flow or " +
            "scenario/chain runs are recorded, not run-from-line or draft runs. `limit` " +
            "(default 20, max 100) is how many recent runs to look at.",
        schema = """{"type":"object","properties":{"flowId":{"type":"string"},""" +
            """"scenarioId":{"type":"string"},"chainId":{"type":"string"},""" +
            """"limit":{"type":"integer","minimum":1,"maximum":100}},"additionalProperties":false}""",
        tier = McpToolTier.READ, // read history only, runs nothing
    ) { args ->
        val flowId = JsonArgs.getString(args, "flowId")
        val scenarioId = JsonArgs.getString(args, "scenarioId")
        val chainId = JsonArgs.getString(args, "chainId")
        // listOfNotNull counts only the ids actually passed. No id gives size 0, and flowId
        // together with chainId gives size 2; both reach the error below.
        val owners = listOfNotNull(flowId, scenarioId, chainId)

        when {
            owners.size != 1 -> McpToolResult.error(
                "Pass exactly one of `flowId`, `scenarioId` or `chainId`."
            )

            else -> {
                // A missing limit defaults to 20, and values outside 1..100 are clamped before
                // narrowing to Int. For example, 500 becomes 100 and 0 becomes 1.
                val limit = (JsonArgs.getLong(args, "limit") ?: 20L).coerceIn(1, 100).toInt()
                when {
                    flowId != null -> {
                        // History is read only for an id found in the current flow list, so an
                        // unknown id gets an error rather than an empty history.
                        val flow = session.state.flows.value.firstOrNull { it.id == flowId }
                        if (flow == null) {
                            McpToolResult.error("No unit with flowId '$flowId'. Call list_flows for valid ids.")
                        } else {
                            // Unit history keeps every status, and toRun marks only PASSED as
                            // passed, so any other status counts as a failure here.
                            val runs = session.historyFor(flowId).map { it.toRun() }
                            McpToolResult.text(formatHistory("Unit '${flow.name}' ($flowId)", runs, limit))
                        }
                    }

                    scenarioId != null -> {
                        val scenario = session.state.scenarios.value.firstOrNull { it.id == scenarioId }
                        if (scenario == null) {
                            McpToolResult.error(
                                "No scenario '$scenarioId'. Call get_project_structure for valid ids."
                            )
                        } else {
                            // Scenario and chain results sit in one shared list, so filtering by
                            // owner id separates them. Results that neither passed nor failed are
                            // dropped, not counted as failures.
                            val runs = session.scenarioRuns.history.results.value
                                .filter { it.ownerId == scenarioId }
                                .mapNotNull { it.toRunFromResult() }
                            McpToolResult.text(
                                formatHistory("Scenario '${scenario.name}' ($scenarioId)", runs, limit)
                            )
                        }
                    }

                    else -> {
                        val chain = session.state.chains.value.firstOrNull { it.id == chainId }
                        if (chain == null) {
                            McpToolResult.error(
                                "No chain '$chainId'. Call get_project_structure for valid ids."
                            )
                        } else {
                            val runs = session.scenarioRuns.history.results.value
                                .filter { it.ownerId == chainId }
                                .mapNotNull { it.toRunFromResult() }
                            McpToolResult.text(
                                formatHistory("Chain '${chain.name}' ($chainId)", runs, limit)
                            )
                        }
                    }
                }
            }
        }
    }

    /**
     * Renders the last [limit] runs, newest first; the statistics are computed over those
     * same runs.
     */
    internal fun formatHistory(
        title: String,
        runs: List<RunRecord>,
        limit: Int,
        zone: ZoneId = ZoneId.systemDefault(),
    ): String {
        // Sorting oldest to newest lets takeLast keep the most recent runs. For example, 30 runs
        // with limit 20 keep the 20 latest, and 5 runs keep all 5.
        val recent = runs.sortedWith(compareBy(RunRecord::startedAt)).takeLast(limit)
        // Reached when the owner has no records, or, for scenarios and chains, only results with
        // other statuses.
        if (recent.isEmpty()) {
            return "$title: no runs recorded yet. Only full runs are recorded " +
                "(not run-from-line or draft runs)."
        }
        // The statistics cover only the kept window, so an older failure beyond the limit does not
        // affect the pass rate or verdict.
        val summary = RunStatistics.summarize(recent)
        return buildString {
            append("$title, last ${summary.total} runs").append('\n')
            append(
                "pass rate: ${summary.passed}/${summary.total} (${summary.passPercent}%)"
            ).append('\n')
            // The verdict receives the same zone-aware time formatter as the run lines, so any
            // time it quotes matches them.
            append("verdict: ${RunStatistics.verdict(summary) { formatTime(zone, it) }}").append('\n')
            append("runs (newest first): time | status | duration | device | commit@branch | error")
                .append('\n')
            // asReversed gives a reversed view of the oldest-first list, printing newest first
            // without sorting again.
            for (run in recent.asReversed()) {
                // A commit with a branch prints as "abc@main", a commit alone as "abc", and no
                // commit prints "-" even when a branch is set.
                val where = run.commit?.let { commit ->
                    commit + run.branch?.let { "@$it" }.orEmpty()
                } ?: "-"
                val status = if (run.passed) "PASSED" else "FAILED"
                append("${formatTime(zone, run.startedAt)} | $status | ")
                append("${formatDuration(run.durationMs)} | ${run.device ?: "-"} | $where")
                // The error column is appended only when an error exists, so rows without one end
                // after the commit column.
                run.error?.let { append(" | $it") }
                append('\n')
            }
        }.trimEnd()
    }

    /**
     * Converts milliseconds to seconds with one decimal; Locale.ROOT keeps a dot as the separator.
     * For example, 1234 gives "1.2s".
     */
    private fun formatDuration(ms: Long): String = "%.1fs".format(Locale.ROOT, ms / 1000.0)

    private fun RunResult.toRun() = RunRecord(
        startedAt = startedAt,
        durationMs = durationMs,
        passed = status == RunStatus.PASSED,
        device = device,
        error = error,
        commit = commit,
        branch = branch,
    )

    /** Only passed or failed results have an outcome; any other status is skipped. A failed
     *  result's error names the failed step when there is one. */
    private fun RunResult.toRunFromResult(): RunRecord? {
        // Any status other than PASSED or FAILED returns null, which the caller's mapNotNull
        // removes.
        if (status != RunStatus.PASSED && status != RunStatus.FAILED) return null
        val passed = status == RunStatus.PASSED
        return RunRecord(
            startedAt = startedAt,
            durationMs = durationMs,
            passed = passed,
            device = device,
            error = if (passed) null else failedStep?.let { "failed at '$it'" } ?: "failed",
            commit = commit,
            branch = branch,
        )
    }

    /** "yyyy-MM-dd HH:mm" in [zone]. */
    private fun formatTime(zone: ZoneId, epochMillis: Long): String = FORMATTER.format(
        Instant.ofEpochMilli(epochMillis).atZone(zone)
    )

    /**
     * Locale.ROOT keeps the output independent of the system locale; the zone is applied per call
     * in formatTime through atZone.
     */
    private val FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm", Locale.ROOT)
}
