/*
 * Rewrites an existing flow from an MCP update_flow call. invokeUpdateFlow finds the flow by id
 * and refuses while a run under that same id is RUNNING. It checks the new source with
 * checkFlowForSave, passing the flow's own path. It then writes the flow through
 * app.project.updateFlow and records the outcome in the audit log.
 */
package app.mcp.tools

import ge.devtool.app.plugin.api.mcp.McpToolResult
import ge.devtool.app.storage.AuditLog
import kotlinx.serialization.json.JsonObject

// update_flow: replaces a flow's source and, if given, its name.
class UpdateFlowTool(
    private val app: AppState,
    private val translationContext: () -> Map<String, List<String>>,
) {
    suspend fun invokeUpdateFlow(arguments: JsonObject): McpToolResult {
        val flowId = arguments.getString("flowId")
            ?: return McpToolResult.error("`flowId` is required")
        val source = arguments.getString("source")
            ?: return McpToolResult.error("`source` is required")

        val flow = app.project.flows.value.firstOrNull { it.id == flowId }
            ?: return McpToolResult.error("No flow with id '$flowId'. Call list_flows for valid ids.")

        // A running flow is not overwritten.
        if (app.runner.runs.map.value[flowId]?.status == RunStatus.RUNNING) {
            return McpToolResult.error("Flow '$flowId' is running. Wait for it, or call stop_run first.")
        }

        val saved = FlowMcpTools.checkFlowForSave(source, arguments, translationContext(), app.project.flows.value, flow.path)
            .getOrElse { return McpToolResult.error(it.message.orEmpty()) }

        // The current name stays unless `name` is given; a name taken in the same folder is refused.
        val newName = arguments.getString("name")?.trim()?.takeIf { it.isNotEmpty() } ?: flow.name
        val clash = FlowLookup.findFlow(app.project.flows.value, flow.moduleId, flow.folderId, newName, flowId)
        // A clash is ignored when the name is unchanged, so an existing duplicate name does not
        // block saving a new source.
        if (clash != null && newName != flow.name) {
            return McpToolResult.error("Another flow in the same folder is named '${clash.name}' (flowId ${clash.id}). Pick another name.")
        }
        // updateFlow returns false when it refused the name. In that case the audit line gets
        // nameRefused=true, and the reply is an error stating that only the source was saved.
        val nameUpdated = app.project.updateFlow(flowId, newName, source)
        AuditLog.log("MCP", "update_flow", detail = "flowId=$flowId name=$newName${saved.logNote}" + if (nameUpdated) "" else " nameRefused=true")

        if (!nameUpdated) {
            return McpToolResult.error("The source was saved, but not the name: Another unit in this folder has this name.${saved.note}")
        }
        return McpToolResult.text("Updated '$newName' ($flowId).${saved.note}")
    }

}
