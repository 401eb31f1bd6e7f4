package app.mcp.tools

import ge.devtool.app.plugin.api.mcp.McpTool
import ge.devtool.app.plugin.api.mcp.McpToolResult
import ge.devtool.app.plugin.api.mcp.McpToolTier
import kotlinx.serialization.json.JsonObject

/** Builds a tool on [FlowMcpTools.tool]; the handler comes last or as `handler`. */
interface NewToolBuilder {
    fun newTool(
        name: String,
        description: String,
        schema: String,
        tier: McpToolTier,
        callTierFn: ((JsonObject) -> McpToolTier)? = null,
        untrustedSource: String? = null,
        handler: suspend (JsonObject) -> McpToolResult,
    ): McpTool = FlowMcpTools.tool(name, description, schema, tier, callTierFn, untrustedSource, handler)
}

/** The tool factory most files name. */
object ToolFactory : NewToolBuilder
