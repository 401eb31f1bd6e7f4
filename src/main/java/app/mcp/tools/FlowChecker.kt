package app.mcp.tools

import ge.devtool.app.e2e.engine.ds.DsFunctionException
import ge.devtool.app.plugin.api.mcp.McpTool
import ge.devtool.app.plugin.api.mcp.McpToolResult
import ge.devtool.app.plugin.api.mcp.McpToolTier
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Checks a flow source: a file with function declarations is a unit and is
 * checked as a whole run against the project's units; a file without is a
 * flow and is inlined against the project's units.
 */
internal object FlowChecker {

    /**
     * Sealed, so the `when` in the tool stays exhaustive.
     */
    sealed interface FlowResult {
        /** The inlined flow of a flow input. */
        data class Flow(val inlined: String) : FlowResult

        /** A unit file's summary line. */
        data class Functions(val summary: String) : FlowResult

        /** An invalid unit declaration, a failed inlining, or errors from a run of the unit. */
        data class Invalid(val message: String) : FlowResult
    }

    /**
     * A file with no function declaration is a plain flow and comes back with
     * every function call replaced by the called function's steps. A file with
     * declarations is a unit and comes back summarized, once its declarations
     * parse together with the project's other units (the file at [unitPath]
     * left out) and a run of it shows no errors.
     */
    fun checkFlow(source: String, files: List<FileEntry>, unitPath: String? = null): FlowResult =
        if (!FlowUnits.hasFunctions(source)) checkInlined(source, files)
        else checkFunctions(source, files, unitPath)

    /** Summary of the project's units from [files], leaving out the file at [unitPath]. */
    fun summarize(files: List<FileEntry>, unitPath: String? = null): FlowSummary = FlowUnits.summaryOf(
        FunctionRegistry.unitsOf(files.filter { it.path != unitPath }),
    )

    private fun checkInlined(source: String, files: List<FileEntry>): FlowResult = try {
        FlowResult.Flow(FunctionRegistry.of(files).inlineFlow(source, null))
    } catch (e: DsFunctionException) {
        // A null exception message becomes an empty error text.
        FlowResult.Invalid(e.message.orEmpty())
    }

    private fun checkFunctions(source: String, files: List<FileEntry>, unitPath: String?): FlowResult {
        // Leaving out unitPath keeps that file's stored copy from being combined with the source
        // being checked.
        val summary = summarize(files, unitPath)
        // Parse the unit and build a summary of it together with the project's
        // units; either step may reject it.
        val units = try {
            // The FlowSummary is built only so it can throw on a conflict with the project's
            // units; the instance is discarded.
            FlowUnits.parseUnits(source, "this unit").also { FlowSummary(it + summary.units) }
        } catch (e: DsFunctionException) {
            return FlowResult.Invalid(e.message.orEmpty())
        }
        // Any error from a run of the source rejects it too.
        val issues = FlowRunner.run(source, summary = summary).issues().filter { it.kind == IssueKind.Error }
        if (issues.isNotEmpty()) {
            return FlowResult.Invalid(issues.joinToString("; ") { "line ${it.line}: ${it.message}" })
        }
        // Example: units f(x: T) and g() give "Functions unit: f(x: T), g()."
        return FlowResult.Functions("Functions unit: ${units.joinToString { "${it.name}(${it.params.joinToString { p -> "${p.name}: ${p.type.name}" }})" }}.")
    }

    /** The `check_flow_functions` MCP tool. */
    fun checkFlowTool(appState: AppState): McpTool {
        return FlowMcpTools.newTool(
            "check_flow_functions",
            "Read a flow the way a run does: calls of the project's functions (units of `fun` declarations) are replaced by the functions' steps. validate_flow already runs this check.",
            """{"type":"object","properties":{"source":{"type":"string"}},"required":["source"],"additionalProperties":false}""",
            McpToolTier.READ,
        ) { args ->
            val source = getString(args, "source") ?: return@newTool McpToolResult.error("`source` is required")
            // The stored unit that declares one of the source's functions is its own stored copy
            // and is left out of the context.
            val files = appState.workspace.files.value
            when (val result = checkFlow(source, files, storedCopyOf(source, files))) {
                is FlowResult.Invalid -> McpToolResult.error(result.message)
                is FlowResult.Functions -> McpToolResult.text(
                    encode {
                        // "kind" tells the client whether "summary" or "source" follows.
                        put("kind", "functions")
                        put("summary", result.summary)
                    },
                )
                is FlowResult.Flow -> McpToolResult.text(
                    encode {
                        put("kind", "flow")
                        put("source", result.inlined)
                    },
                )
            }
        }
    }

    /** The path of the stored functions unit that declares a function [source] declares, if any. */
    private fun storedCopyOf(source: String, files: List<FileEntry>): String? {
        val names = runCatching { FlowUnits.parseUnits(source, "this unit") }.getOrDefault(emptyList()).map { it.name }
        return files.firstOrNull { file ->
            FlowUnits.hasFunctions(file.source) &&
                runCatching { FlowUnits.parseUnits(file.source, file.path) }.getOrDefault(emptyList()).any { it.name in names }
        }?.path
    }

    /**
     * Uses FlowMcpTools.json, so the output follows that configuration.
     */
    private fun encode(build: JsonObjectBuilder.() -> Unit): String =
        FlowMcpTools.json.encodeToString(JsonObject.serializer(), buildJsonObject(build))
}
