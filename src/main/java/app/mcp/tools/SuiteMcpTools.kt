/*
 * Exposes two MCP tools over a shared AppState: listing run presets, and launching a multi-device
 * regression run that blocks until it finishes or times out. run_regression refuses while any
 * scenario, chain or parallel run is RUNNING, turns its arguments into a plan through planRun and
 * RegressionPlanner, and starts the runner. It then waits in two phases: first until the runner's
 * active flow holds that exact plan object (or the parallel run stops), then until that run has a
 * report. Throughout, the "__parallel_run__" entry of the parallel-state map is read for status,
 * error and output.
 */
package app.mcp.tools

import ge.devtool.app.plugin.api.mcp.McpContent
import ge.devtool.app.plugin.api.mcp.McpTool
import ge.devtool.app.plugin.api.mcp.McpToolResult
import ge.devtool.app.plugin.api.mcp.McpToolTier
import ge.devtool.app.storage.AuditLog
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.JsonObject

/**
 * The MCP regression-suite tools: listing run presets and launching a multi-device run.
 */
object SuiteMcpTools {

    /**
     * The presets tool comes first and run_regression second; both capture the same state and read
     * it only when called.
     */
    fun listTools(state: AppState): List<McpTool> = listOf(listPresetsTool(state), runRegressionTool(state))

    /** Whether [id] names a suite run - the "suite" handle or the parallel-run id. */
    fun isSuiteRunId(id: String): Boolean = id == "suite" || id == "__parallel_run__"

    /** Stops the suite run when one is in progress. */
    fun stopSuiteRun(state: AppState): McpToolResult {
        // Only the "__parallel_run__" entry is checked, and a missing entry counts as not running,
        // so nothing is stopped.
        val parallel = state.runs.states.parallel.value["__parallel_run__"]
        if (parallel?.status != RunStatus.RUNNING) return McpToolResult.error("No multi-device suite run is running.")
        // The reply only confirms that a stop was requested; it does not wait for the run to end.
        state.runs.runner.stop()
        AuditLog.log("MCP", "stop_run", null, "suite")
        return McpToolResult.text("Stop requested for the suite run.")
    }

    /** Tells the agent the suite is still going - and how to stop it - once its call timeout gives up waiting. */
    fun stillRunningMessage(timeoutMs: Long): String =
        "The suite is still running after $timeoutMs ms; it goes on and shows on Dev Scenario's Home. stop_run with runId \"suite\" stops it."

    /**
     * READ tier, and the schema accepts no arguments at all.
     */
    private fun listPresetsTool(state: AppState) = FlowMcpTools.newTool(
        name = "list_run_presets",
        description = "The project's run presets (shared ones in run-presets.json, others on this computer): name, split (same, balanced, manual), " +
                "its devices (by name and serial, or \"any N android/ios\"), retries, failFast, and the CI command that runs it " +
                "(`<suite>` in it stands for a suite name, when the project has several). " +
                "Run one with run_regression {preset}; create or change one with run_preset.",
        schema = """{"type":"object","properties":{},"additionalProperties":false}""",
        tier = McpToolTier.READ,
    ) {
        // The project snapshot is rebuilt on each call, so the answer reflects the current preset
        // list.
        val project = regressionProject(state)
        if (project.presets.isEmpty()) {
            McpToolResult.text("No run presets yet. Save one with run_preset (or the app's Presets); run_regression also takes split and devices.")
        } else {
            McpToolResult.text(FlowMcpTools.json.encodeToString(JsonObject.serializer(), PresetsJson.presetsToJson(project)))
        }
    }

    /**
     * RUN tier; the call suspends until the run reports, fails to start, or hits its timeout.
     */
    private fun runRegressionTool(state: AppState) = FlowMcpTools.newTool(
        name = "run_regression",
        description = "Run the regression suite on several devices and wait for the result. Pass `preset` (a name from list_run_presets), " +
                "or `split`: same (every item on every device, to compare OS versions or devices), balanced (one shared queue per " +
                "platform, to finish sooner) or manual (`assignments`: each serial with the scenarioIds / chainIds it runs). " +
                "Same and balanced run the whole regression list on `devices` (serials; default: every online device). " +
                "`retries` (0-5) runs a failed item again on its device; `failFast` stops the suite on every device once an item failed " +
                "for good; both default to the preset's, else 0 / false. " +
                "Answers the overall status, each device's items with status, attempts and duration, and the first failure's output and screenshot. " +
                "timeoutMs defaults to 60 minutes.",
        schema = """{"type":"object","properties":{"preset":{"type":"string"},"split":{"type":"string","enum":["same","balanced","manual"]},"devices":{"type":"array","items":{"type":"string"}},"assignments":{"type":"object","additionalProperties":{"type":"array","items":{"type":"string"}}},"retries":{"type":"integer","minimum":0,"maximum":5},"failFast":{"type":"boolean"},"timeoutMs":{"type":"integer","minimum":1000}},"additionalProperties":false}""",
        tier = McpToolTier.RUN,
    ) { args ->
        busyMessage(state)?.let { return@newTool McpToolResult.error(it) }
        // A Refused plan ends the call with its message as an error, before anything is logged or
        // started.
        val planned = when (val r = planRun(state, args)) {
            is PlanResult.Refused -> return@newTool McpToolResult.error(r.message)
            is PlanResult.Ready -> r
        }
        val plan = planned.request
        // The audit entry is written before start, so a run the runner then declines still shows
        // in the log.
        AuditLog.log("MCP", "run_regression", null, "split=${plan.split.mode.name.lowercase()} items=${plan.items.size} devices=${plan.devices.joinToString { it.serial }} retries=${plan.retries} failFast=${plan.failFast}")

        // Taken before start so notStartedMessage can ignore failures recorded by an earlier run.
        val startedAt = System.currentTimeMillis()
        // start can return false even after busyMessage passed, for example while a previous run
        // is stopping and no longer RUNNING.
        if (!state.runs.runner.start(plan)) {
            return@newTool McpToolResult.error("A multi-device run is still active (it may be stopping). Wait for it, then try again.")
        }
        // When omitted, the limit is 60 × 60,000 = 3,600,000 ms. The schema's 1000 minimum is not
        // checked here.
        val timeoutMs = JsonArgs.getLong(args, "timeoutMs") ?: 60 * 60_000L
        // A timeout answers with plain text, not an error, because the run keeps going in the
        // background.
        val accepted = withTimeoutOrNull(timeoutMs) { awaitRunAccepted(state, plan) }
            ?: return@newTool McpToolResult.text(stillRunningMessage(timeoutMs))
        // false means the parallel run left RUNNING without this plan ever becoming the active
        // run.
        if (!accepted) return@newTool McpToolResult.error(notStartedMessage(state, startedAt))
        // Both waits share one budget. With timeoutMs 60,000 and acceptance after 5,000 ms, the
        // second wait gets 55,000 ms. coerceAtLeast keeps the value positive.
        val remaining = (timeoutMs - (System.currentTimeMillis() - startedAt)).coerceAtLeast(1)
        // The identity check (===) makes sure a report from another plan's run is never taken for
        // this one.
        withTimeoutOrNull(remaining) { state.runs.runner.active.first { it.plan === plan && it.report != null } }
            ?: return@newTool McpToolResult.text(stillRunningMessage(timeoutMs))
        delay(2_000) // short pause before reading the final run state
        // reportResult reads current .value snapshots rather than waiting, so it renders whatever
        // the state holds after the pause.
        reportResult(state, planned)
    }

    /**
     * Resolves a `run_regression` call into a launch plan: a saved preset, or an explicit `split`.
     */
    private fun planRun(state: AppState, args: JsonObject): PlanResult {
        val project = regressionProject(state)
        val devices = state.connected.value
        // A blank preset name counts as no preset.
        val presetName = JsonArgs.getString(args, "preset")?.takeIf { it.isNotBlank() }
        val split = JsonArgs.getString(args, "split")?.lowercase()
        // A malformed devices argument refuses the call with the parser's message, or an empty
        // message if it has none.
        val chosen = JsonArgs.getStringsOrEmpty(args, "devices").getOrElse { return PlanResult.Refused(it.message.orEmpty()) }
        // An assignments value that is not a JSON object is treated as absent.
        val assignmentsObj = args["assignments"] as? JsonObject
        // Each serial maps to the ids it runs; a malformed list refuses the call.
        val assignments = assignmentsObj?.entries?.associate { (k, v) ->
            k to (JsonArgs.parseStrings(v, "assignments.$k").getOrElse { return PlanResult.Refused(it.message.orEmpty()) })
        }
        // Branch order is the rule set. A preset must come alone. Manual takes assignments and, if
        // they are missing, gets an empty map. Any other use of assignments is refused. Same and
        // balanced take the chosen devices.
        val base = when {
            presetName != null ->
                if (split != null || chosen.isNotEmpty() || assignments != null)
                    PlanResult.Refused("Pass `preset` alone, or `split` with `devices` / `assignments`.")
                else RegressionPlanner.runPreset(presetName, project, devices)

            split == "manual" -> RegressionPlanner.planManual(
                assignments.orEmpty(),
                project,
                devices,
                state.runs.runner::planDevices,
            )

            // Reached for split "same", "balanced", or no split at all whenever assignments were
            // given.
            assignments != null -> PlanResult.Refused("`assignments` are for split manual.")
            split == "same" -> RegressionPlanner.planRun(SplitMode.SAME, chosen, project, devices, state.runs.runner::planDevices)
            split == "balanced" -> RegressionPlanner.planRun(SplitMode.BALANCED, chosen, project, devices, state.runs.runner::planDevices)
            else -> PlanResult.Refused("Pass `preset`, or `split` (same, balanced or manual).")
        }
        // retries is passed through unchanged. failFast is passed negated, so true becomes false,
        // and it is null when omitted.
        return RegressionPlanner.withRetryOptions(
            base,
            JsonArgs.getLong(args, "retries"),
            JsonArgs.getBoolean(args, "failFast")?.not(),
        )
    }

    /**
     * Checked in order: parallel run, then scenario, then chain. The first RUNNING one supplies
     * the message, and null means the tools may start a run.
     */
    private fun busyMessage(state: AppState): String? {
        val parallel = state.runs.states.parallel.value["__parallel_run__"]
        return when {
            parallel?.status == RunStatus.RUNNING ->
                "A multi-device run is already running. Wait for it or stop it in Dev Scenario."
            state.runs.states.scenario.value?.status == RunStatus.RUNNING ->
                "A scenario is running. Wait for it or stop it in Dev Scenario."
            state.runs.states.chain.value?.status == RunStatus.RUNNING ->
                "A chain is running. Wait for it or stop it in Dev Scenario."
            else -> null
        }
    }

    /**
     * Waits until the requested run has become the active run (`true`) or the parallel run is
     * no longer running (`false`).
     */
    private suspend fun awaitRunAccepted(
        state: AppState,
        requested: RunPlan,
    ): Boolean = combine(
        state.runs.runner.active,
        state.runs.states.parallel,
    ) { active, parallel ->
        if (active.plan === requested) true
        else if (parallel["__parallel_run__"]?.status != RunStatus.RUNNING) false
        else null
    }.filterNotNull().first()

    /**
     * An error counts only if the entry is FAILED and started at or after this call's start. For
     * example, the error "no devices" yields "The suite run didn't start: no devices", while a
     * blank or absent error yields "The suite run didn't start.".
     */
    private fun notStartedMessage(state: AppState, startedAt: Long): String {
        val failure = state.runs.states.parallel.value["__parallel_run__"]
            ?.takeIf { it.status == RunStatus.FAILED && it.startedAt >= startedAt }
            ?.error
        return "The suite run didn't start${failure?.takeIf { it.isNotBlank() }?.let { ": $it" } ?: "."}"
    }

    /** Reads the finished run and renders it - with the first failure's screenshot. */
    private fun reportResult(state: AppState, plan: PlanResult.Ready): McpToolResult {
        val parallel = state.runs.states.parallel.value["__parallel_run__"]
        // The run error is passed on only when the parallel entry is FAILED.
        val failureMessage = parallel?.takeIf { it.status == RunStatus.FAILED }?.error
        val activeRun = state.runs.runner.active.value
        // Output lines come from the parallel entry, or are empty when it is missing.
        val summary = SuiteSummarizer.summarize(activeRun, plan.notes, outputLines = parallel?.output.orEmpty(), runError = failureMessage, formatter = SerialFormatter::reportDirOf)
        // The summary JSON goes through ReportFormatter.withHint before it is encoded as text.
        val text = FlowMcpTools.json.encodeToString(JsonObject.serializer(), ReportFormatter.withHint(summary.summary))
        // The content is the text first, then at most one image: the failure screenshot if one
        // resolves, else one from the failure's report directory, else none.
        return McpToolResult(buildList {
            add(McpContent.Text(text))
            (FlowMcpTools.screenshotImage(summary.failureScreenshot)
                ?: FlowMcpTools.screenshotImage(summary.failureReportDir))?.let { add(it) }
        })
    }

    /**
     * Each call copies the current values of the scenario, tag, chain, group, preset and device
     * lists into a fresh RegressionProject.
     */
    private fun regressionProject(state: AppState): RegressionProject = RegressionProject(
        scenarios = state.lists.scenarios.value,
        tags = state.lists.tags.value,
        chains = state.lists.chains.value,
        groups = state.lists.groups.value,
        presets = state.presetLists.presets.value,
        devices = state.deviceLists.devices.value,
    )
}
