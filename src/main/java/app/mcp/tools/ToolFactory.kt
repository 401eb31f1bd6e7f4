package app.mcp.tools

import ge.devtool.app.plugin.api.mcp.McpTool
import ge.devtool.app.plugin.api.mcp.McpToolResult
import ge.devtool.app.plugin.api.mcp.McpToolTier
import kotlinx.serialization.json.JsonObject

/**
 * Builds a tool on [FlowMcpTools.tool]. Callers spell the schema `schema`, `inputSchema`,
 * `inputSchemaJson` or `schemaJson`; the per-call tier `callTierFn`, `tierFor` or `tierProvider`;
 * the untrusted-content note `untrustedSource`, `contentNote`, `exposesDeviceContent`,
 * `secretsNote` or `readSensitivity`; the handler comes last or as `source`.
 */
interface NewToolBuilder {
    fun newTool(
        name: String,
        description: String,
        schema: String? = null,
        tier: McpToolTier,
        inputSchema: String? = null,
        inputSchemaJson: String? = null,
        schemaJson: String? = null,
        callTierFn: ((JsonObject) -> McpToolTier)? = null,
        tierFor: ((JsonObject) -> McpToolTier)? = null,
        tierProvider: ((JsonObject) -> McpToolTier)? = null,
        untrustedSource: String? = null,
        contentNote: String? = null,
        exposesDeviceContent: String? = null,
        secretsNote: String? = null,
        readSensitivity: String? = null,
        source: (suspend (JsonObject) -> McpToolResult)? = null,
        handler: (suspend (JsonObject) -> McpToolResult)? = null,
    ): McpTool = FlowMcpTools.tool(
        name = name,
        description = description,
        schema = requireNotNull(schema ?: inputSchema ?: inputSchemaJson ?: schemaJson) { "$name has no schema" },
        tier = tier,
        callTierFn = callTierFn ?: tierFor ?: tierProvider,
        untrustedSource = untrustedSource ?: contentNote ?: exposesDeviceContent ?: secretsNote ?: readSensitivity,
        handler = requireNotNull(handler ?: source) { "$name has no handler" },
    )
}

/** The tool factory most files name. */
object ToolFactory : NewToolBuilder

typealias ToolBuilder = ToolFactory

typealias McpToolFactory = ToolFactory
