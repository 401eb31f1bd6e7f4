package app.mcp.tools

import ge.devtool.app.plugin.api.mcp.McpToolResult
import kotlinx.serialization.json.JsonObject

/** Returns the report for the run given by `runId`. */
internal fun getRunReportHandler(state: AppState): (JsonObject) -> McpToolResult? = fun(input: JsonObject): McpToolResult {
    // Only a missing `runId` is rejected here; any other string goes to `runReport`
    // unchecked.
    val runId = JsonArgs.getString(input, "runId")
        ?: return McpToolResult.error("`runId` is required")
    return FlowMcpTools.runReport(state, runId)
}
