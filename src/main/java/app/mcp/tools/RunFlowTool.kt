/*
 * Runs a stored flow or a raw source on the selected device for an MCP call and waits for the
 * outcome. invokeRunFlow checks the arguments, the device, the flow id and whether a run with the
 * same id is already running. It then starts the run through the runner's controller and waits in
 * two stages: up to 5000 ms for the run to appear, then up to timeoutMs for its record, which is
 * turned into a report.
 */
package app.mcp.tools

import ge.devtool.app.plugin.api.mcp.McpToolResult
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.JsonObject

class RunFlowTool(
    private val app: AppState,
) {
    suspend fun invokeRunFlow(arguments: JsonObject): McpToolResult {
        val flowId = arguments.getString("flowId")
        val source = arguments.getString("source")
        val updateScreenshots = ScreenshotUpdateTier.isUpdatingScreenshots(arguments)

        FlowMcpTools.checkRunArgs(flowId, source, updateScreenshots)?.let { return McpToolResult.error(it) }

        val device = app.device.selected.value
        if (device == null || !device.isOnline) {
            return McpToolResult.error("No online device is selected in Dev Scenario. Call list_devices and select_device.")
        }

        // Runs without a flowId share the fixed id "__editor_run__", so a second one is refused
        // while the first is still RUNNING.
        val id = flowId ?: "__editor_run__"
        if (flowId != null && app.project.flows.value.none { it.id == flowId }) {
            return McpToolResult.error("No flow with id '$flowId'. Call list_flows for valid ids.")
        }
        val previous = app.runner.runs.map.value[id]
        if (previous?.status == RunStatus.RUNNING) {
            return McpToolResult.error("Run '$id' is already in progress. Wait for it, or call stop_run.")
        }

        // Taken before the run is started; the start wait compares against it.
        val startedAt = System.currentTimeMillis()
        if (source != null) {
            // This branch does not pass on updateScreenshots, but the wait below still looks the
            // run up under id.
            app.runner.controller.runSource(source, 0)
        } else {
            app.runner.controller.start(id, updateScreenshots = updateScreenshots)
        }
        withTimeoutOrNull(5000L) { findRunsStartedAfter(app, id, startedAt) }
            ?: return McpToolResult.error("Run '$id' did not start. Try again in a few seconds.")

        // Without timeoutMs the wait is 600000 ms, ten minutes. When it expires the run keeps
        // going, and the reply is plain text, not an error, pointing to get_run_report.
        val timeoutMillis = arguments.getLong("timeoutMs") ?: 600000L
        val record: RunRecord = withTimeoutOrNull(timeoutMillis) { findRunRecord(app, id) }
            ?: return McpToolResult.text(
                "Run '$id' on ${device.serial} is still running after $timeoutMillis ms. " +
                    "Call get_run_report(\"$id\") later.",
            )

        return FlowMcpTools.unitReport(id, record)
    }

}
