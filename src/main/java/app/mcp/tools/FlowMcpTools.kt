/*
 * Builds the list of MCP tools the server exposes and implements the flow tools: listing, reading,
 * creating and overwriting saved E2E flows, starting and stopping runs, and reading run reports.
 * Each tool is a FunctionTool made by tool(), whose handler receives the arguments already parsed
 * into a JsonObject and returns an McpToolResult, turning bad input into error results. save_flow
 * and update_flow share checkFlowForSave, which parses and lints the inlined source before
 * anything is written. get_run_report goes through runReport and resolveRun, which try scenario,
 * chain and unit runs in that order, and unitReport, which attaches the failure screenshot found
 * by screenshotImage.
 */
package app.mcp.tools

import ge.devtool.app.e2e.engine.E2eFlowInput
import ge.devtool.app.e2e.engine.FlowCommandParser
import ge.devtool.app.plugin.api.mcp.McpContent
import ge.devtool.app.plugin.api.mcp.McpTool
import ge.devtool.app.plugin.api.mcp.McpToolResult
import ge.devtool.app.plugin.api.mcp.McpToolTier
import ge.devtool.app.plugin.api.mcp.McpUntrusted
import java.io.File
import java.util.Base64
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

/**
 * The MCP tool registry and the flow and run tools: the flow CRUD, run flow,
 * stop and run report. Text payloads of tools with an untrusted source are
 * wrapped with [McpUntrusted].
 */
object FlowMcpTools : NewToolBuilder {

    /**
     * Pretty-printed encoder for every JSON text reply; incoming arguments are parsed with the
     * default Json in FunctionTool instead.
     */
    val json: Json = Json { prettyPrint = true }

    /**
     * The flow tools and the checker come first, then the host tools and delete tools are
     * appended. The providers are lambdas because handlers and tier functions invoke them on each
     * call, so they see the current translations, device and repo root rather than values fixed
     * when the list was built.
     */
    fun listTools(
        appState: AppState,
        project: ProjectContext,
        translationContext: () -> Map<String, List<String>>,
        selectedDevice: () -> DeviceInfo?,
        repoRoot: () -> File?,
    ): List<McpTool> = listOf(
        listFlowsTool(appState),
        getFlowTool(appState),
        saveFlowTool(appState, translationContext, selectedDevice),
        updateFlowTool(appState, translationContext),
        runFlowTool(appState, selectedDevice),
        stopRunTool(appState),
        getRunReportTool(appState),
        FlowChecker.checkFlowTool(appState),
    ) + HostToolRegistry.createTools(appState, project, translationContext, repoRoot) +
        DeleteTools.tools(appState)

    /**
     * Read-only listing from the catalog's current value; the reply is a JSON array, with no
     * paging.
     */
    private fun listFlowsTool(appState: AppState) = tool(
        name = "list_flows",
        description = "List the saved E2E flows in the open project: id, name and module. Optional " +
            "`query` filters by a case-insensitive substring of the name.",
        schema = """{"type":"object","properties":""" +
            """{"query":{"type":"string"}},"additionalProperties":false}""",
        tier = McpToolTier.READ,
    ) { input ->
        val query = input["query"]?.jsonPrimitive?.contentOrNull?.lowercase()
        // The query is lowercased once and each name is lowercased per flow, so "Log" matches
        // "Login flow"; a null query keeps every flow, and an empty query also keeps every flow,
        // since "" is contained in any string.
        val flows = appState.catalog().flows().value
            .filter { query == null || query in it.name.lowercase() }
            .map { flow ->
                buildJsonObject {
                    put("flowId", flow.id)
                    put("name", flow.name)
                    // A flow without a module gets no "module" key at all, rather than a JSON
                    // null.
                    flow.moduleName?.let { put("module", it) }
                }
            }
        // An empty catalog or a query that matches nothing gives the text "[]", not an error.
        McpToolResult.text(
            json.encodeToString(JsonArray.serializer(), JsonArray(flows)),
        )
    }

    /**
     * Looks a flow up by exact id in the catalog and returns its source.
     */
    private fun getFlowTool(appState: AppState) = tool(
        name = "get_flow",
        description = "Get a saved flow's source (.ds) by `flowId` (from list_flows).",
        schema = """{"type":"object","properties":{"flowId":{"type":"string"}},""" +
            """"required":["flowId"],"additionalProperties":false}""",
        tier = McpToolTier.READ,
    ) { input ->
        val flowId = input["flowId"]?.jsonPrimitive?.contentOrNull
            ?: return@tool McpToolResult.error("Missing required argument: flowId")
        // The id must match exactly; an id that is not in the catalog is reported back in the
        // error.
        val flow = appState.catalog().flows().value.find { it.id == flowId }
            ?: return@tool McpToolResult.error("Unknown flowId: $flowId")

        // The raw .ds source is returned as plain text, not wrapped in JSON.
        McpToolResult.text(flow.source)
    }

    /**
     * Creates only; update_flow is the separate tool for editing an
     * existing flow.
     */
    private fun saveFlowTool(
        appState: AppState,
        translationContext: () -> Map<String, List<String>>,
        selectedDevice: () -> DeviceInfo?,
    ) = tool(
        name = "save_flow",
        description = "Save flow source (.ds, in `source`) as a NEW flow (a reusable unit) in the " +
            "open project and return its flowId. Never " +
            "overwrites: fails if a flow with this name already exists in the module (use " +
            "update_flow). `module` is a module name (created if missing); `package` is a folder " +
            "path inside the module's Units, such as \"auth\" or \"checkout/payment\", not " +
            "starting with \"units/\" (folders are created if missing, and need a module). A " +
            "flow using ${McpFlowRiskClassifier.riskyTools.joinToString()} or secret keys waits " +
            "for the user's approval. Follow the structure get_project_structure shows. Save " +
            "only flows that passed run_flow, unless the user asked otherwise. Saves are " +
            "linted: with lint warnings nothing is saved unless `acceptWarnings` says why the " +
            "flagged steps are needed, in at least 15 characters.",
        schema = """{"type":"object","properties":{""" +
            """"name":{"type":"string","minLength":1},""" +
            """"source":{"type":"string"},""" +
            """"module":{"type":"string"},""" +
            """"package":{"type":"string"},""" +
            """"acceptWarnings":{"type":"string","minLength":15}},""" +
            """"required":["name","source"],"additionalProperties":false}""",
        tier = McpToolTier.RUN,
        callTierFn = { input ->
            McpFlowRiskClassifier.escalateTier(
                input, McpToolTier.RUN, selectedDevice(), appState.project().project.value
            )
        },
    ) { input ->
        val name = OptionalArgs.optionalString(input, "name")?.trim()
            ?: return@tool McpToolResult.error("Missing required argument: name")
        // The name is trimmed first, so a whitespace-only name passes the schema's minLength 1 and
        // is still rejected here.
        if (name.isEmpty()) return@tool McpToolResult.error("name must not be blank.")
        val source = input["source"]?.jsonPrimitive?.contentOrNull
            ?: return@tool McpToolResult.error("Missing required argument: source")

        // All checks run before any module, folder or file is created, so a flow that fails them
        // leaves the project untouched. The package is passed to the checker as well as used for
        // placement below.
        checkFlowForSave(
            source,
            input,
            translationContext(),
            appState.fileTree().listFiles(FileKinds::isFlow),
            packageName = input["package"]?.jsonPrimitive?.contentOrNull,
        ).mapCatching { verdict ->
            val (packageName, parentId) = resolveFlowPackage(
                appState,
                module = input["module"]?.jsonPrimitive?.contentOrNull,
                packageName = input["package"]?.jsonPrimitive?.contentOrNull,
            ).getOrThrow()
            // With no module, parentId is null and the file is added without a parent. Any
            // getOrThrow failure in this block is caught by mapCatching and becomes an error
            // result carrying its message.
            val added = appState.fileOperations().addFile(
                name, fileType = AddedFileType.FLOW, parentId = parentId
            ).getOrThrow()
            // The module the unit landed in: with `module` alone, its top level.
            val moduleName = appState.project().moduleNameOf(added.id)
            // The source is written only after the file node exists, because it needs the new id.
            appState.fileOperations().saveFileSource(added.id, source).getOrThrow()
            // "package" in the reply is the units path from resolveFlowPackage, not the raw
            // argument.
            McpToolResult.text(
                verdict.applyTo(
                    json.encodeToString(
                        JsonObject.serializer(),
                        buildJsonObject {
                            put("flowId", added.id)
                            put("name", added.fileName)
                            moduleName?.let { put("module", it) }
                            packageName?.let { put("package", it) }
                            // The human-readable report is built from the flags addFile returned
                            // about what it created.
                            put("creationReport", describeSavedFlow(
                                name, added.id, moduleName, packageName,
                                added.createdModule, added.createdFolders,
                            ))
                        },
                    ),
                ),
            )
        }.getOrElse { err -> McpToolResult.error(err.message ?: "Could not save '$name'.") }
    }

    /** What save_flow reports: where the new flow went and the module and folders it created. */
    fun describeSavedFlow(
        name: String,
        flowId: String,
        module: String?,
        packageName: String?,
        createdModule: Boolean,
        createdFolders: List<String>,
    ): String = buildString {
        // Example: name "Pay", module "shop", package "checkout/payment", createdModule true,
        // createdFolders ["checkout","payment"] gives "Saved 'Pay' (flowId …) in
        // shop/checkout/payment. Created: module 'shop', folders 'checkout', 'payment'."
        append("Saved '$name' (flowId $flowId)")
        // A null module means the file was added without a parent, so the reply asks for a module
        // next time.
        if (module == null) {
            append(" outside any module. Units belong in a module: pass `module` (and ")
            append("`package`) next time.")
        } else {
            // With no package the location is just the module name, for example "in shop.".
            append(" in ${listOfNotNull(module, packageName).joinToString("/")}.")
            val created = buildList {
                if (createdModule) add("module '$module'")
                // One folder is named in the singular; two or more are quoted and joined with ",
                // ".
                if (createdFolders.isNotEmpty()) add(
                    if (createdFolders.size == 1) "folder '${createdFolders.single()}'"
                    else "folders ${createdFolders.joinToString { "'$it'" }}"
                )
            }
            // When nothing was created the reply says that both the module and the folder already
            // existed.
            if (created.isEmpty()) append(" Existing module and folder; nothing new created.")
            else append(" Created: ${created.joinToString()}.")
        }
    }

    /**
     * The gates run on the INLINED source ([FlowChecker.checkFlow]): a flow
     * that calls a broken subflow is broken. A summary saves without a
     * source check.
     */
    internal fun checkFlowForSave(
        source: String,
        arguments: JsonObject,
        lintContext: Map<String, List<String>>,
        files: List<FileEntry>,
        packageName: String? = null,
    ): Result<FlowLintGate.Verdict> {
        // Three outcomes: Invalid fails with the checker's message, Functions succeeds with an
        // empty verdict and skips parsing and linting, and Flow goes through both gates below.
        return when (val checked = FlowChecker.checkFlow(source, files, packageName)) {
            is FlowChecker.FlowResult.Invalid ->
                Result.failure(
                    IllegalArgumentException("Not saved, the flow is invalid: ${checked.message}")
                )
            is FlowChecker.FlowResult.Functions -> Result.success(FlowLintGate.Verdict(null, "", ""))
            is FlowChecker.FlowResult.Flow -> {
                // Parsing runs on the inlined source, so a flow that calls a subflow the runner
                // cannot parse is refused here.
                validateSource(checked.inlined)?.let {
                    return Result.failure(IllegalArgumentException(it))
                }
                // Lint findings and the caller's acceptWarnings text are combined into one
                // verdict.
                val verdict = FlowLintGate.buildVerdict(
                    FlowLintGate.lint(checked.inlined, lintContext),
                    FlowLintGate.readAcceptWarnings(arguments),
                )
                // A non-null blockedReply means warnings were not accepted; it becomes the failure
                // message, and nothing is saved.
                verdict.blockedReply?.let { return Result.failure(IllegalArgumentException(it)) }
                Result.success(verdict)
            }
        }
    }

    /**
     * Resolves save_flow's package to its units path and parent node,
     * creating missing folders. Without a module or a package there is no
     * parent.
     */
    internal fun resolveFlowPackage(
        appState: AppState,
        module: String?,
        packageName: String?,
    ): Result<Pair<String?, String?>> {
        // A package alone yields no parent, so the file is added without one; a module alone is the parent.
        if (module == null) return Result.success(null to null)
        // With create = true a missing module is made here, so a save can add a module even if
        // later steps fail.
        val moduleId = PathResolver.findOrCreateModuleId(appState, module, create = true)
            ?: return Result.failure(IllegalStateException("Could not create module '$module'."))
        // With a module but no package, the module itself is the parent and no units path is
        // reported.
        val unitsPath = packageName?.let { PathResolver.resolveUnitPath(appState, moduleId, it) }
            ?: return Result.success(null to moduleId)
        // The units path must map to a node id in the module; if it does not, the save fails and
        // names the path.
        val parentNode = PathResolver.resolveNodeId(appState, moduleId, unitsPath) ?: return Result.failure(
            IllegalStateException("Could not create package '$unitsPath'.")
        )

        // First is the units path used in the reply, second is the parent id passed to addFile.
        return Result.success(unitsPath to parentNode)
    }

    /**
     * Parses [source] the way the runner will, without running it. Returns
     * why the flow can't be saved, or null when it parses to at least one
     * command.
     */
    fun validateSource(source: String): String? {
        // The parser is built with acceptAssertions = true; the fixed id and name only label this
        // trial parse.
        val commands = try {
            FlowCommandParser(acceptAssertions = true).parse(
                E2eFlowInput(id = "mcp-save", name = "mcp-save", source = source)
            )
        } catch (err: IllegalArgumentException) {
            // Only IllegalArgumentException is turned into a message; any other exception from the
            // parser propagates to the caller.
            return "Not saved, the flow is invalid: ${err.message}"
        }

        // Source that parses to zero commands, such as an empty or comment-only file, is refused
        // as well.
        return if (commands.isEmpty()) "Not saved, the flow has no commands." else null
    }

    /**
     * Overwrites an existing flow's source and can rename it; it uses the same checks as save_flow
     * but creates no module or folders.
     */
    private fun updateFlowTool(
        appState: AppState,
        translationContext: () -> Map<String, List<String>>,
    ) = tool(
        name = "update_flow",
        description = "Overwrite the source (.ds, in `source`) and " +
            "optionally the name of an existing saved flow by `flowId`. The previous source is " +
            "lost. Prefer save_flow for new flows. Saves are linted: with lint warnings nothing " +
            "is saved unless `acceptWarnings` says why the flagged steps are needed, in at " +
            "least 15 characters.",
        schema = """{"type":"object","properties":{""" +
            """"flowId":{"type":"string"},""" +
            """"source":{"type":"string"},""" +
            """"name":{"type":"string","minLength":1},""" +
            """"acceptWarnings":{"type":"string","minLength":15}},""" +
            """"required":["flowId","source"],"additionalProperties":false}""",
        tier = McpToolTier.CONTROL,
    ) { input ->
        val flowId = input["flowId"]?.jsonPrimitive?.contentOrNull
            ?: return@tool McpToolResult.error("Missing required argument: flowId")
        // Source is required; the name is optional and is read later.
        val source = input["source"]?.jsonPrimitive?.contentOrNull
            ?: return@tool McpToolResult.error("Missing required argument: source")

        // The stored unit's path is passed, so a functions unit is not checked against its own
        // stored copy.
        val files = appState.fileTree().listFiles(FileKinds::isFlow)
        // The stored unit's path, or null when flowId is not in the file tree, goes to the checker
        // as the package.
        checkFlowForSave(source, input, translationContext(), files, files.find { it.id == flowId }?.path).mapCatching { verdict ->
            appState.project().updateNodeName(flowId, input["name"]?.jsonPrimitive?.contentOrNull).getOrThrow()
            // Any failure in either step is turned into an error result by getOrElse, using the
            // exception's message when it has one.
            appState.fileOperations().saveFileSource(flowId, source).getOrThrow()
            McpToolResult.text(
                verdict.applyTo(
                    json.encodeToString(
                        JsonObject.serializer(),
                        buildJsonObject { put("flowId", flowId) },
                    ),
                )
            )
        }.getOrElse { err ->
            McpToolResult.error(err.message ?: "Could not update flow '$flowId'.")
        }
    }

    /**
     * The call tier comes from ScreenshotUpdateTier when it returns a tier; otherwise the risk
     * classifier may raise it above RUN based on the input, the selected device and the project.
     */
    private fun runFlowTool(
        appState: AppState,
        selectedDevice: () -> DeviceInfo?,
    ) = tool(
        name = "run_flow",
        description = "Run an E2E flow on the device currently " +
            "selected in Dev Scenario and wait for the result. Pass `flowId` for a " +
            "saved flow, or `source` to run an unsaved draft (validate it with validate_flow " +
            "first). Returns the status, error and, on failure, the failure screenshot. " +
            "If `timeoutMs` (default 600000) passes first, the run keeps going: call " +
            "get_run_report later. If the run read no hierarchy but get_screen shows the " +
            "elements, call check_driver before changing the flow. Draft flow source using " +
            "${McpFlowRiskClassifier.riskyTools.joinToString()} or secret keys waits for the " +
            "user's approval. `updateScreenshots: true` saves the screen of every " +
            "assertScreenshot step as its picture (replacing the saved one), for a screen " +
            "that changed on purpose; review the pictures before committing them. " +
            "(saved flows only)",
        schema = """{"type":"object","properties":{""" +
            """"flowId":{"type":"string"},""" +
            """"source":{"type":"string"},""" +
            """"timeoutMs":{"type":"integer","minimum":1000},""" +
            """"updateScreenshots":{"type":"boolean"}},"additionalProperties":false}""",
        tier = McpToolTier.RUN,
        callTierFn = { input ->
            ScreenshotUpdateTier.tierFor(input)
                ?: McpFlowRiskClassifier.escalateTier(
                    input, McpToolTier.RUN, selectedDevice(), appState.project().project.value
                )
        },
    ) { input ->
        val updateScreenshots =
            input["updateScreenshots"]?.jsonPrimitive?.contentOrNull?.toBooleanStrictOrNull() ?: false
        // updateScreenshots is true only for the exact text "true"; any other value, or a missing
        // one, counts as false. The argument check runs before any device work starts.
        checkRunArgs(
            flowId = input["flowId"]?.jsonPrimitive?.contentOrNull,
            source = input["source"]?.jsonPrimitive?.contentOrNull,
            updateScreenshots = updateScreenshots,
        )?.let { err -> return@tool McpToolResult.error(err) }

        // Running, waiting and the timeout are handled in RunFlowTool, which receives the full
        // input.
        RunFlowTool(appState).invokeRunFlow(input)
    }

    /**
     * Fails before anything runs: screenshot updates need a saved flow's id,
     * and an ambiguous request must not start a device run.
     */
    internal fun checkRunArgs(
        flowId: String?,
        source: String?,
        updateScreenshots: Boolean,
    ): String? {
        // True when both ids are missing or both are given. For example, flowId "a" with source
        // "x" gives false == false, which is rejected.
        if ((flowId == null) == (source == null)) return "Pass exactly one of `flowId` or `source`."
        // Screenshot updates are refused for drafts, since the pictures belong to a saved flow.
        if (updateScreenshots && source != null) return "`updateScreenshots` needs a saved flow: pass `flowId`."

        return null
    }

    /**
     * Passes the input to StopRunTool unchanged; no arguments are checked here.
     */
    private fun stopRunTool(appState: AppState) = tool(
        name = "stop_run",
        description = "Stop a running flow by `runId` (the " +
            "flowId, or `__editor_run__` for an unsaved draft run), or a multi-device " +
            "suite run with `suite`. It stops at the next command boundary.",
        schema = """{"type":"object","properties":""" +
            """{"runId":{"type":"string"}},"required":["runId"],"additionalProperties":false}""",
        tier = McpToolTier.RUN,
    ) { input ->
        StopRunTool(appState).invokeStopRun(input)
    }

    /**
     * Its untrustedSource makes FunctionTool wrap every reply, errors included, with McpUntrusted.
     */
    private fun getRunReportTool(appState: AppState) = tool(
        name = "get_run_report",
        description = "Get the latest result of a run by `runId`: " +
            "a scenarioId or chainId (every unit's / slot's status, the failing one's output " +
            "and screenshot), or a flowId (that unit's latest run in this session, on its own " +
            "or as a step of any scenario or chain run), or `__editor_run__`. " +
            "Status, error, duration, the " +
            "last output lines and, on failure, the screenshot. Earlier sessions: " +
            "get_run_history.",
        schema = """{"type":"object","properties":""" +
            """{"runId":{"type":"string"}},"required":["runId"],"additionalProperties":false}""",
        tier = McpToolTier.READ,
        untrustedSource = "a run report (output and errors carry text the app and device show)",
    ) { input ->
        val runId = input["runId"]?.jsonPrimitive?.contentOrNull
            ?: return@tool McpToolResult.error("Missing required argument: runId")
        // The runId is looked up by runReport, which this tool shares with other callers.
        runReport(appState, runId)
    }

    /** The report for [runId] from this session's scenario, chain and unit runs. */
    fun runReport(appState: AppState, runId: String): McpToolResult {
        // The single-device scenario run, when there is one, is joined with every multi-device
        // scenario run, so a scenario id can match runs from both.
        val scenarioRuns = listOfNotNull(appState.runs().history.scenarioRun.value) +
            appState.runs().history.multiDevice.scenarioRuns.value.values
        // Chain runs are gathered the same way, from the single-device slot and the multi-device
        // map.
        val chainRuns = listOfNotNull(appState.runs().history.chainRun.value) +
            appState.runs().history.multiDevice.chainRuns.value.values
        val found = resolveRun(
            runId,
            appState.runs().history.unitRuns.value,
            scenarioRuns,
            chainRuns,
            appState.project().scenarios.value,
            appState.project().chains.value,
        )
        // Scenario and chain results are rendered by CompositeReports, a unit result by
        // unitReport, and a miss becomes an error listing what is available.
        return when (found) {
            is ReportLookup.Unit -> unitReport(runId, found.status)
            is ReportLookup.Scenario -> CompositeReports.report(appState, found.scenario, found.run)
            is ReportLookup.Chain -> CompositeReports.report(appState, found.chain, found.run)
            is ReportLookup.Missing -> McpToolResult.error(found.message)
        }
    }

    /**
     * A scenario or chain id picks its latest run; otherwise the latest unit
     * status for the flow id, standalone or as a step of a scenario run.
     */
    fun resolveRun(
        runId: String,
        unitRuns: Map<String, RunRecord>,
        scenarioRuns: List<ScenarioRun>,
        chainRuns: List<ChainRun>,
        scenarios: List<ScenarioDefinition>,
        chains: List<ChainDefinition>,
    ): ReportLookup {
        // A scenario id with no recorded run does not stop the search; it falls through to chains
        // and then units.
        scenarios.find { it.id == runId }?.let { scenario ->
            scenarioRuns.filter { it.scenarioId == runId }.maxByOrNull { it.startedAt }
                ?.let { return ReportLookup.Scenario(scenario, it) }
        }
        // Of several runs for the same chain, the one with the latest startedAt wins.
        chains.find { it.id == runId }?.let { chain ->
            chainRuns.filter { it.chainId == runId }.maxByOrNull { it.startedAt }
                ?.let { return ReportLookup.Chain(chain, it) }
        }
        // The standalone record and each scenario's status for this flow compete on startedAt,
        // with finishedAt breaking ties. A step that started at 200 beats a standalone run that
        // started at 100.
        val latest = (listOfNotNull(unitRuns[runId]) + scenarioRuns.mapNotNull { unitStatusInScenario(runId, it) })
            .maxWithOrNull(compareBy({ it.startedAt }, { it.finishedAt }))
        if (latest != null) return ReportLookup.Unit(latest)

        // Reached only when no scenario, chain or unit record matched.
        return ReportLookup.Missing(missingRunMessage(runId, unitRuns, scenarioRuns, chainRuns, scenarios))
    }

    private fun missingRunMessage(
        runId: String,
        unitRuns: Map<String, RunRecord>,
        scenarioRuns: List<ScenarioRun>,
        chainRuns: List<ChainRun>,
        scenarios: List<ScenarioDefinition>,
    ): String {
        // Each category lists at most 10 ids, with no duplicates, and an empty category is left
        // out of the message.
        val available = buildList {
            // A scenario run is shown as "name (id)" when its definition is known, otherwise as
            // its bare id.
            scenarioRuns.distinctBy { it.scenarioId }.take(10).takeIf { it.isNotEmpty() }?.let { runs ->
                add("scenario runs: " + runs.joinToString { run ->
                    scenarios.find { it.id == run.scenarioId }?.name?.let { "$it (${run.scenarioId})" }
                        ?: run.scenarioId
                })
            }
            // A chain run uses the name stored on the run, not a definition lookup.
            chainRuns.distinctBy { it.chainId }.take(10).takeIf { it.isNotEmpty() }?.let { runs ->
                add("chain runs: " + runs.joinToString { "${it.name} (${it.chainId})" })
            }
            // Unit runs are listed by their record keys, at most 10 of them.
            unitRuns.keys.take(10).takeIf { it.isNotEmpty() }?.let { ids ->
                add("unit runs: " + ids.joinToString())
            }
        }
        // Example: "No run recorded for 'x' in this session. Available: unit runs: a, b." When all
        // three categories are empty, it says "Nothing has run yet." instead.
        return "No run recorded for '$runId' in this session." +
            if (available.isEmpty()) " Nothing has run yet."
            else " Available: ${available.joinToString("; ")}."
    }

    /**
     * The flow's status inside a scenario run: a failed step first, else the
     * last step that got past pending, else the first.
     */
    private fun unitStatusInScenario(runId: String, run: ScenarioRun): RunRecord? {
        // The entry keyed by the scenario's own id is skipped, so that entry never counts as a
        // step of the flow.
        val statuses = run.unitStatuses
            .filter { (key, status) -> key != run.scenarioId && status.flowId == runId }
            .values
        if (statuses.isEmpty()) return null

        // For steps FAILED, PASSED and PENDING, FAILED is picked. With only PASSED then PENDING,
        // PASSED is picked. With only PENDING steps, the first is picked.
        return statuses.firstOrNull { it.status == RunStatus.FAILED }
            ?: statuses.lastOrNull { it.status != RunStatus.PENDING }
            ?: statuses.firstOrNull()
    }

    /**
     * Builds the JSON text and, when a picture is found, adds it as a second content item.
     */
    fun unitReport(runId: String, status: RunRecord): McpToolResult {
        val report = buildJsonObject {
            put("runId", runId)
            put("status", status.status.name)
            put("durationMs", status.durationMs)
            // The error is included only when it has non-whitespace text.
            if (!status.error.isNullOrBlank()) put("error", status.error)
            status.reportDir?.let { put("reportDir", it) }
            // OutputLines.clip is told whether the run failed.
            val lines = OutputLines.clip(status.output, status.status == RunStatus.FAILED)
            putJsonArray("output") {
                for (line in lines) add(line)
            }
        }
        // One hint derived from the record is attached before ReportCleanup runs.
        val withHints = RunHints.attach(report, listOf(RunHints.Hint(RunHints.forUnit(status))))
        val text = json.encodeToString(JsonObject.serializer(), ReportCleanup.clean(withHints))
        val content = mutableListOf<McpContent>(McpContent.Text(text))
        // The screenshot is looked up under the record's reportDir; a null or missing reportDir
        // gives a text-only result.
        screenshotImage(status.reportDir)?.let { content.add(it) }

        return McpToolResult(content)
    }

    /**
     * The PNG at [path], or the newest PNG under it when it is a folder;
     * pictures over 2,000,000 bytes are skipped.
     */
    fun screenshotImage(path: String?): McpContent.Image? {
        // A path that is neither a file nor a folder, such as one that does not exist, falls
        // through both branches to null.
        if (path == null) return null
        val file = File(path)
        // A single file qualifies only if its extension is png in any case and it is at most
        // 2,000,000 bytes; otherwise the result is null.
        val png = if (file.isFile) {
            file.takeIf { it.extension.equals("png", ignoreCase = true) && it.length() <= 2_000_000L }
        } else {
            // Every folder level is searched, and among the PNGs within the size limit the one
            // with the latest lastModified wins.
            file.takeIf { it.isDirectory }
                ?.walkTopDown()
                ?.filter { it.isFile && it.extension.equals("png", ignoreCase = true) && it.length() <= 2_000_000L }
                ?.maxByOrNull { it.lastModified() }
        } ?: return null

        // The whole file is read into memory and sent as base64 with type image/png.
        return McpContent.Image(Base64.getEncoder().encodeToString(png.readBytes()), "image/png")
    }

    /**
     * Every tool in this object is built through here; callTierFn and untrustedSource default to
     * none.
     */
    fun tool(
        name: String,
        description: String,
        schema: String,
        tier: McpToolTier,
        callTierFn: ((JsonObject) -> McpToolTier)? = null,
        untrustedSource: String? = null,
        handler: suspend (JsonObject) -> McpToolResult,
    ): McpTool = FunctionTool(name, description, schema, tier, callTierFn, untrustedSource, handler)

    /**
     * The result of resolveRun: one case per report kind, plus Missing with the text to return.
     */
    sealed interface ReportLookup {
        data class Unit(val status: RunRecord) : ReportLookup

        data class Scenario(val scenario: ScenarioDefinition, val run: ScenarioRun) : ReportLookup

        data class Chain(val chain: ChainDefinition, val run: ChainRun) : ReportLookup

        data class Missing(val message: String) : ReportLookup
    }

    /**
     * Adapts a handler lambda to McpTool, parsing the argument string once per call.
     */
    private class FunctionTool(
        override val name: String,
        override val description: String,
        override val inputSchemaJson: String,
        override val tier: McpToolTier,
        private val callTierFn: ((JsonObject) -> McpToolTier)?,
        private val untrustedSource: String?,
        private val handler: suspend (JsonObject) -> McpToolResult,
    ) : McpTool {

        /**
         * Without a tier function, or when the arguments are not a JSON object, the static tier is
         * used.
         */
        override fun callTier(arguments: String): McpToolTier {
            val tierFn = callTierFn ?: return tier
            val input = runCatching { Json.parseToJsonElement(arguments).jsonObject }.getOrNull()
                ?: return tier
            return tierFn(input)
        }

        override suspend fun call(arguments: String): McpToolResult {
            // Arguments that fail to parse, or that parse to a non-object such as an array, give
            // an error before the handler runs.
            val input = runCatching { Json.parseToJsonElement(arguments).jsonObject }
                .getOrElse { return McpToolResult.error("Arguments must be a JSON object.") }
            val result = handler(input)
            // When an untrusted source is set, the whole result is wrapped, including error
            // results.
            return untrustedSource?.let { McpUntrusted.wrap(it, result) } ?: result
        }
    }
}
