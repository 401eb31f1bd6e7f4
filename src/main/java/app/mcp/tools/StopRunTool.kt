/*
 * Handles stop_run. Suite run ids go to SuiteMcpTools.stopSuiteRun. Any other id is stopped
 * through the runner controller, but only while its record is RUNNING.
 */
package app.mcp.tools

import ge.devtool.app.plugin.api.mcp.McpToolResult
import kotlinx.serialization.json.JsonObject

class StopRunTool(
    private val app: AppState,
) {
    suspend fun invokeStopRun(arguments: JsonObject): McpToolResult {
        val runId = arguments.getString("runId")
            ?: return McpToolResult.error("`runId` is required")
        if (SuiteMcpTools.isSuiteRunId(runId)) return SuiteMcpTools.stopSuiteRun(app)
        val record = app.runner.runs.map.value[runId]
        // An unknown id has a null record, so it gets the same not-running error.
        if (record?.status != RunStatus.RUNNING) {
            return McpToolResult.error("Run '$runId' is not running.")
        }
        app.runner.controller.stop(runId)
        return McpToolResult.text("Stop requested for '$runId'.")
    }

}
