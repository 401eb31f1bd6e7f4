package app.mcp.tools

import ge.devtool.app.plugin.api.mcp.McpContent
import ge.devtool.app.plugin.api.mcp.McpToolResult
import kotlinx.serialization.json.Json

// Other names callers use for FlowMcpTools' run report members.

/** [FlowMcpTools.unitReport]. */
fun FlowMcpTools.runReportResult(runId: String, record: RunRecord): McpToolResult = unitReport(runId, record)

/** [FlowMcpTools.runReport]. */
fun FlowMcpTools.buildRunReport(appState: AppState, runId: String): McpToolResult = runReport(appState, runId)

/** [FlowMcpTools.screenshotImage]. */
fun FlowMcpTools.loadScreenshot(path: String?): McpContent.Image? = screenshotImage(path)

/** [FlowMcpTools.json]. */
fun FlowMcpTools.getJson(): Json = json
