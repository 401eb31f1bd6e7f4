/*
 * Builds a tool handler that reads the catalog's current modules and flows, keeps flows whose name
 * contains the `query` argument ignoring case, or all when it is absent, and returns JSON text
 * with a `flows` array of id, name and module name.
 */
package app.mcp.tools

import ge.devtool.app.plugin.api.mcp.McpToolResult
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

/** Lists flows with their module names, optionally filtered by a case-insensitive name query. */
internal fun listFlowsHandler(state: AppState): (JsonObject) -> McpToolResult? = fun(input: JsonObject): McpToolResult {
    val query = JsonArgs.getString(input, "query")?.lowercase()
    val modules = state.catalog().modules().value.associate { it.id() to it.name() }
    val flows = state.catalog().flows().value.filter {
        query == null || it.name().lowercase().contains(query)
    }
    val out = buildJsonObject {
        putJsonArray("flows") {
            for (f in flows) {
                add(
                    buildJsonObject {
                        put("id", f.id())
                        put("name", f.name())
                        // Module is null when the flow has no module id or its id matches no
                        // module.
                        put("module", f.moduleId()?.let { modules[it] })
                    },
                )
            }
        }
    }
    return McpToolResult.text(FlowMcpTools.json.encodeToString(JsonObject.serializer(), out))
}
