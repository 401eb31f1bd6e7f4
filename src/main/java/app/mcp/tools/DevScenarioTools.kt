/*
 * Builds MCP tools that rewrite the project's regression list, and that run a saved scenario or
 * chain on the selected device and wait for it to finish. Each run tool first checks that the
 * named item exists and calls preflightError. It then starts the run through the launcher and
 * watches the run-state flow twice: for up to five seconds for a record started at or after a
 * timestamp marker, then for up to timeoutMs for one whose status is no longer RUNNING. The
 * finished run goes to scenarioResult or chainResult, which build a JSON report, merge slow-wait
 * data into it and hand it to toToolResult along with the screenshot of the first failure.
 * set_regression checks every item against the current scenarios and chains before it clears and
 * refills the list.
 */
package app.mcp.tools

import ge.devtool.app.plugin.api.mcp.McpContent
import ge.devtool.app.plugin.api.mcp.McpTool
import ge.devtool.app.plugin.api.mcp.McpToolResult
import ge.devtool.app.plugin.api.mcp.McpToolTier
import ge.devtool.app.storage.AuditLog
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** Tools that run the project's saved scenarios and chains, and manage the regression list. */
object DevScenarioTools {

    /** Replace the project's regression list. Validates and persists, but does not commit. */
    fun setRegressionTool(appState: AppState): McpTool {
        // The handler receives the parsed input object and returns one McpToolResult;
        // `return@newTool` leaves the whole handler early, even from inside the item loop below.
        return FlowMcpTools.newTool(
            name = "set_regression",
            description = "Replace the project's regression list (regression.json): the scenarios " +
                "and chains CI runs with `devscenario run <project folder>`, in order. Each item " +
                "is {scenarioId} or {chainId}; an empty `items` clears the list. It's saved in the " +
                "project's regression.json, so commit and push it (git_commit, git_push) for CI " +
                "and teammates to get it. get_project_structure lists the current list under `regression`.",
            schema = """{"type":"object","properties":{"items":{"type":"array","items":{"type":"object","properties":{"scenarioId":{"type":"string"},"chainId":{"type":"string"}},"additionalProperties":false}}},"required":["items"],"additionalProperties":false}""",
            tier = McpToolTier.CONTROL
        ) { input ->
            JsonArgs.getObjects(input, "items").fold(
                onSuccess = { items ->
                    if (items == null) {
                        // A successful parse that yields no list is rejected as an error; only an
                        // explicit empty array reaches the clearing path.
                        McpToolResult.error(
                            "`items` is required. To clear the list, pass an empty array."
                        )
                    } else {
                        // Scenarios and chains are indexed by id once, so each item's existence
                        // check is a map lookup, and the same maps give display names for the
                        // reply.
                        val scenarios = appState.chains().scenarios().value.associateBy { it.id() }
                        val chains = appState.chains().savedChains().value.associateBy { it.id() }
                        // Every item is resolved before the stored list is touched: the first
                        // unknown id or malformed item returns an error from the handler, and the
                        // existing regression list is left as it was.
                        val resolved = items.map { item ->
                            val scenarioId = JsonArgs.getString(item, "scenarioId")
                            val chainId = JsonArgs.getString(item, "chainId")
                            // Exactly one of the two ids must be present; an item with both, or
                            // with neither, falls through to the else branch.
                            when {
                                scenarioId != null && chainId == null -> {
                                    if (!scenarios.containsKey(scenarioId)) {
                                        return@newTool McpToolResult.error(
                                            "No scenario '$scenarioId'. Call get_project_structure."
                                        )
                                    }
                                    // Keeping the kind next to the id means a scenario and a chain
                                    // that share an id string stay two entries. The distinct()
                                    // call drops only exact repeats and keeps first-occurrence
                                    // order, e.g. [{scenarioId:a},{chainId:b},{scenarioId:a}]
                                    // becomes [(SCENARIO,a),(CHAIN,b)].
                                    RefKind.SCENARIO to scenarioId
                                }
                                chainId != null && scenarioId == null -> {
                                    if (!chains.containsKey(chainId)) {
                                        return@newTool McpToolResult.error(
                                            "No chain '$chainId'. Call get_project_structure."
                                        )
                                    }
                                    RefKind.CHAIN to chainId
                                }
                                else -> return@newTool McpToolResult.error(
                                    "Each item is {scenarioId} or {chainId}, not both."
                                )
                            }
                        }.distinct()
                        // Clearing and then adding each pair makes the call a full replacement in
                        // the deduplicated order; with an empty items array only the clear
                        // happens.
                        appState.chains().clearRegression()
                        resolved.forEach { (kind, id) -> appState.chains().addRegression(kind, id) }
                        // The audit entry records the count after deduplication, not the number of
                        // items sent.
                        AuditLog.log("MCP", "set_regression", items = "items=${resolved.size}")
                        // Names are looked up in the same maps used for validation, so the reply
                        // lists the items in the order they were stored.
                        val names = resolved.map { (kind, id) ->
                            if (kind == RefKind.CHAIN) "chain '${chains[id]?.name()}'"
                            else "scenario '${scenarios[id]?.name()}'"
                        }
                        // An empty resolved list can only come from an empty items array, because
                        // every item either yields a pair or ends the handler with an error.
                        if (names.isEmpty()) McpToolResult.text("Cleared the regression list.")
                        else McpToolResult.text(
                            "Regression list: ${names.joinToString(" → ")}. " +
                                "Saved in regression.json; commit and push it for CI."
                        )
                    }
                },
                onFailure = { McpToolResult.error(it.message.orEmpty()) }
            )
        }
    }

    /** Run one saved scenario to completion and return its per-unit result. */
    fun runScenarioTool(appState: AppState): McpTool {
        // The base tier is RUN, but tierOf is passed as callTierFn, so the tier of a single call
        // can be decided from its input through ScreenshotUpdateTier.
        return FlowMcpTools.newTool(
            name = "run_scenario",
            description = "Run a saved scenario on the selected device and wait for the " +
                "result: overall status and each unit's status, with the failing unit's " +
                "error and screenshot. timeoutMs defaults to 20 minutes. " +
                "`updateScreenshots: true` saves the screen of every assertScreenshot " +
                "step as its picture (replacing the saved one), for a screen that changed " +
                "on purpose; review the pictures before committing them.",
            schema = """{"type":"object","properties":{"scenarioId":{"type":"string"},"timeoutMs":{"type":"integer","minimum":1000},"updateScreenshots":{"type":"boolean"}},"required":["scenarioId"],"additionalProperties":false}""",
            tier = McpToolTier.RUN,
            callTierFn = ::tierOf
        ) { input ->
            val scenarioId = JsonArgs.getString(input, "scenarioId")
                ?: return@newTool McpToolResult.error("`scenarioId` is required")
            // The definition found here is kept for its name in every message and for resolving
            // units when the report is built.
            val scenario = appState.chains().scenarios().value.find { it.id() == scenarioId }
                ?: return@newTool McpToolResult.error(
                    "No scenario '$scenarioId'. Call get_project_structure."
                )
            // Preflight runs after the id check, so an unknown scenario is reported even when no
            // device is ready.
            preflightError(appState)?.let { return@newTool McpToolResult.error(it) }
            // The wall-clock time is taken before the start request. The first wait accepts only a
            // record whose startedAt is at or after it, so an older record of the same scenario
            // still held in the state is not taken for the new run.
            val marker = System.currentTimeMillis()
            appState.runners().launcher().startScenario(
                scenarioId, updateScreenshots = ScreenshotUpdateTier.isUpdatingScreenshots(input)
            )
            // filterNotNull skips an empty state and first suspends until a match arrives. If none
            // arrives within 5,000 ms, the tool reports that the run did not start instead of
            // waiting out the full timeout.
            withTimeoutOrNull(5_000) {
                appState.runners().runState().scenarioRun().filterNotNull().first {
                    it.scenarioId() == scenarioId && it.startedAt() >= marker
                }
            } ?: return@newTool McpToolResult.error(
                "Scenario '${scenario.name()}' did not start. Is another run active?"
            )
            // The default is 20 × 60,000 = 1,200,000 ms.
            val timeoutMs = JsonArgs.getLong(input, "timeoutMs") ?: 20 * 60_000L
            // This wait matches any status other than RUNNING for the same scenario id and does
            // not recheck the marker, because the first wait already saw the new run. On timeout
            // the reply is text, not an error, and nothing here stops the run.
            val run = withTimeoutOrNull(timeoutMs) {
                appState.runners().runState().scenarioRun().filterNotNull().first {
                    it.scenarioId() == scenarioId && it.status() != RunStatus.RUNNING
                }
            } ?: return@newTool McpToolResult.text(
                "Scenario '${scenario.name()}' is still running after $timeoutMs ms."
            )
            scenarioResult(appState, scenario, run)
        }
    }

    /** Run one saved chain to completion and return its per-slot result. */
    fun runChainTool(appState: AppState): McpTool {
        // Unlike run_scenario, this tool has a fixed RUN tier with no per-call tier function, and
        // it takes no screenshot-update flag.
        return FlowMcpTools.newTool(
            name = "run_chain",
            description = "Run a saved chain on the selected device and wait for the result: " +
                "overall status and each slot's status, with the failing slot's last output " +
                "and screenshot. timeoutMs defaults to 20 minutes.",
            schema = """{"type":"object","properties":{"chainId":{"type":"string"},"timeoutMs":{"type":"integer","minimum":1000}},"required":["chainId"],"additionalProperties":false}""",
            tier = McpToolTier.RUN
        ) { input ->
            val chainId = JsonArgs.getString(input, "chainId")
                ?: return@newTool McpToolResult.error("`chainId` is required")
            val chain = appState.chains().savedChains().value.find { it.id() == chainId }
                ?: return@newTool McpToolResult.error(
                    "No chain '$chainId'. Call get_project_structure."
                )
            // An empty chain is rejected before preflight, so nothing is started for it.
            if (chain.slots().isEmpty()) {
                return@newTool McpToolResult.error("Chain '${chain.name()}' is empty.")
            }
            preflightError(appState)?.let { return@newTool McpToolResult.error(it) }
            // The same marker-and-two-waits sequence as run_scenario, applied to the chainRun
            // flow.
            val marker = System.currentTimeMillis()
            appState.runners().launcher().startChain(chainId)
            withTimeoutOrNull(5_000) {
                appState.runners().runState().chainRun().filterNotNull().first {
                    it.chainId() == chainId && it.startedAt() >= marker
                }
            } ?: return@newTool McpToolResult.error(
                "Chain '${chain.name()}' did not start. Is another run active?"
            )
            val timeoutMs = JsonArgs.getLong(input, "timeoutMs") ?: 20 * 60_000L
            val run = withTimeoutOrNull(timeoutMs) {
                appState.runners().runState().chainRun().filterNotNull().first {
                    it.chainId() == chainId && it.status() != RunStatus.RUNNING
                }
            } ?: return@newTool McpToolResult.text(
                "Chain '${chain.name()}' is still running after $timeoutMs ms."
            )
            chainResult(appState, chain, run)
        }
    }

    /**
     * Returns the reason a run cannot start, or null when it can. The checks run in order: an
     * active scenario run is reported first, then an active chain run. The device matters only
     * when neither is RUNNING, and both a missing selection and an offline device produce the last
     * message.
     */
    private fun preflightError(appState: AppState): String? {
        return when {
            appState.runners().runState().scenarioRun().value?.status() == RunStatus.RUNNING -> {
                "A scenario is already running. Wait for it or stop it in Dev Scenario."
            }
            appState.runners().runState().chainRun().value?.status() == RunStatus.RUNNING -> {
                "A chain is already running. Wait for it or stop it in Dev Scenario."
            }
            appState.devices().selected().value?.isOnline == true -> null
            else -> "No online device is selected in Dev Scenario. Call list_devices."
        }
    }

    /**
     * Builds the report from the scenario name, status, durationMs and an error if one is set.
     * Each unit gets its label, its status (NOT_RUN when it has no record), its error if present
     * and, when FAILED, the last 30 output lines.
     */
    fun scenarioResult(
        appState: AppState,
        scenario: ScenarioDefinition,
        run: ScenarioRun
    ): McpToolResult {
        // resolveUnits keeps the scenario's unit order and pairs units that have no record with
        // null.
        val units = resolveUnits(scenario, appState.chains().files().value, run)
        val json = buildJsonObject {
            put("scenario", scenario.name())
            put("status", run.status().name)
            put("durationMs", run.durationMs())
            if (run.error().isNotBlank()) put("error", run.error())
            put("units", buildJsonArray {
                units.forEach { (label, unitRun) ->
                    add(buildJsonObject {
                        put("unit", label)
                        put("status", unitRun?.status()?.name ?: "NOT_RUN")
                        unitRun?.error()?.takeIf { it.isNotBlank() }?.let { put("error", it) }
                        if (unitRun?.status() == RunStatus.FAILED) {
                            put("lastOutput", buildJsonArray {
                                OutputLines.tail(unitRun.output(), 30).forEach { add(it) }
                            })
                        }
                    })
                }
            })
        }
        // The screenshot comes from the first FAILED unit in scenario order. If no resolved unit
        // failed, it comes from any FAILED record in run.units(), which can hold records the unit
        // list did not resolve. With no failure at all there is no screenshot.
        val failed = units.firstNotNullOfOrNull { (_, r) ->
            r?.takeIf { it.status() == RunStatus.FAILED }
        } ?: run.units().values.firstOrNull { it.status() == RunStatus.FAILED }
        // Only units that have a record contribute a slow-wait source, each tagged with its label
        // and report directory.
        val sources = units.mapNotNull { (label, r) ->
            r?.let { SlowWaitReport.Source(it.reportDir, label) }
        }
        val withSlowWaits = SlowWaitReport.mergeSourcesInto(json, sources)
        return toToolResult(withSlowWaits, failed?.screenshot())
    }

    /**
     * Builds the report per slot of a finished chain run, following run.slotKeys() order rather
     * than the chain definition.
     */
    fun chainResult(
        appState: AppState,
        chain: ChainDefinition,
        run: ChainRun
    ): McpToolResult {
        val scenarios = appState.chains().scenarios().value.associateBy { it.id() }
        val files = appState.chains().files().value.associateBy { it.id() }
        // This is a var so the JSON builder lambda can set it. It is assigned only while still
        // null, so it keeps the screenshot of the first FAILED slot.
        var failedScreenshot: String? = null
        val json = buildJsonObject {
            put("chain", chain.name())
            put("status", run.status().name)
            put("slots", buildJsonArray {
                // The slot index and ref together give the key used to look up this slot's status,
                // screenshot and output.
                run.slotKeys().forEachIndexed { i, ref ->
                    val key = SlotKeys.slotKeyFor(i, ref)
                    val status = run.slotStatuses()[key]
                    add(buildJsonObject {
                        val unitId = ItemRefs.unitIdOf(ref)
                        // A ref that ItemRefs maps to a unit id shows the file name, or the raw
                        // ref if no file matches. A "chain::" ref shows the text after the prefix,
                        // e.g. "chain::abc" gives "chain: abc". Anything else is looked up as a
                        // scenario id.
                        val label = when {
                            unitId != null -> "unit: ${files[unitId]?.name() ?: ref}"
                            ref.startsWith("chain::") ->
                                "chain: ${ref.removePrefix("chain::")}"
                            else -> "scenario: ${scenarios[ref]?.name() ?: ref}"
                        }
                        put("slot", label)
                        // A slot with no recorded status is reported as NOT_RUN.
                        put("status", status?.name ?: "NOT_RUN")
                        if (status == RunStatus.FAILED) {
                            if (failedScreenshot == null) failedScreenshot = run.screenshots()[key]
                            put("lastOutput", buildJsonArray {
                                OutputLines.tail(run.outputs()[key].orEmpty(), 30).forEach { add(it) }
                            })
                        }
                    })
                }
            })
        }
        // This key-to-value map is passed as a lookup function so listSources can resolve
        // run.sourceKeys() into slow-wait sources.
        val resolver = buildVariables(appState.chains().files().value, appState.chains().scenarios().value, chain)
        val sources = SlowWaitReport.listSources(run.sourceKeys(), resolver::get)
        val withSlowWaits = SlowWaitReport.mergeSourcesInto(json, sources)
        return toToolResult(withSlowWaits, failedScreenshot)
    }

    /** Later entries override earlier ones: scenario variables, then chain variables, then unit files. */
    private fun buildVariables(
        files: List<FileEntry>,
        scenarios: List<ScenarioDefinition>,
        chain: ChainDefinition
    ): Map<String, String?> {
        // Keys are normalized before they are stored, so a later write replaces an earlier key
        // that normalizes the same. For example, if a scenario and the chain both define a key
        // that normalizes to the same string, the chain's value remains.
        val vars = mutableMapOf<String, String?>()
        scenarios.forEach { scenario ->
            scenario.variables().forEach { (k, v) -> vars[KeyNormalizer.normalize(k)] = v.value() }
        }
        chain.variables().forEach { (k, v) -> vars[KeyNormalizer.normalize(k)] = v.value() }
        // Here each file's id is the key and the file's name is the value.
        files.forEach { f -> vars[KeyNormalizer.normalize(f.id())] = f.name() }
        return vars
    }

    /**
     * Pairs each of a scenario's units with its label and, if it was run,
     * its record from the run.
     */
    fun resolveUnits(
        scenario: ScenarioDefinition,
        files: List<FileEntry>,
        run: ScenarioRun
    ): List<Pair<String, RunRecord?>> {
        val byId = files.associateBy { it.id() }
        // This counter lives outside the map lambda and advances only for known refs, so
        // unresolved refs leave no gap in the key indices.
        var index = 0
        return scenario.units().map { ref ->
            val label = byId[ref]?.name() ?: scenario.variables()[ref]?.value() ?: ref
            // A unit ref counts as known when the scenario declares a variable under it; any other
            // ref counts only when a file has that id.
            val known = if (ItemRefs.isUnitRef(ref)) ref in scenario.variables() else ref in byId
            // Only resolvable units take a slot index in the run's keys
            val record = if (known) run.units()[SlotKeys.keyFor(index++, ref)] else null
            label to record
        }
    }

    /**
     * The report goes through ReportFormatter.withHint before encoding, and the text item always
     * comes first in the content.
     */
    private fun toToolResult(json: JsonObject, screenshotPath: String?): McpToolResult {
        val text = FlowMcpTools.json.encodeToString(
            JsonObject.serializer(), ReportFormatter.withHint(json)
        )
        val content = mutableListOf<McpContent>(McpContent.Text(text))
        // The path, even when null, is handed to screenshotImage; an image is appended only when
        // it returns one.
        FlowMcpTools.screenshotImage(screenshotPath)?.let { content.add(it) }
        return McpToolResult(content)
    }

    /**
     * Falls back to RUN when ScreenshotUpdateTier gives no tier for this input.
     */
    private fun tierOf(input: JsonObject): McpToolTier =
        ScreenshotUpdateTier.tierFor(input) ?: McpToolTier.RUN
}
