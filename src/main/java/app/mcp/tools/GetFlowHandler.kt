/*
 * Builds a tool handler that finds the flow whose id equals the `flowId` argument in the catalog's
 * current flow list and returns its name and id as a heading, then its description.
 */
package app.mcp.tools

import ge.devtool.app.plugin.api.mcp.McpToolResult
import kotlinx.serialization.json.JsonObject

/** Returns one flow's name, id and description as text. */
internal fun getFlowHandler(state: AppState): (JsonObject) -> McpToolResult? = fun(input: JsonObject): McpToolResult {
    val flowId = JsonArgs.getString(input, "flowId")
        ?: return McpToolResult.error("`flowId` is required")
    // Reads the current snapshot; the first match wins.
    val flow = state.catalog().flows().value.find { it.id() == flowId }
        ?: return McpToolResult.error("No flow with id '$flowId'. Call list_flows for valid ids.")
    return McpToolResult.text(
        buildString {
            append("# ").append(flow.name()).append(" (").append(flow.id()).append(")\n\n")
            append(flow.description())
        },
    )
}
