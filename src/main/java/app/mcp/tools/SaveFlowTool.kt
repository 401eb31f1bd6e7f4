/*
 * Creates a new flow from an MCP save_flow call. invokeSaveFlow requires a non-blank name and a
 * source, then checks the source with FlowMcpTools.checkFlowForSave. It finds or creates the
 * module and resolves the package folder, and refuses a name already used in that folder. Finally
 * it creates the flow, writes an audit entry and replies with what was made, including any module
 * or folders created on the way.
 */
package app.mcp.tools

import ge.devtool.app.plugin.api.mcp.McpToolResult
import ge.devtool.app.storage.AuditLog
import kotlinx.serialization.json.JsonObject

class SaveFlowTool(
    private val translationContext: () -> Map<String, List<String>>,
    private val app: AppState,
) {
    suspend fun invokeSaveFlow(arguments: JsonObject): McpToolResult {
        val name = arguments.getString("name")?.trim()?.takeIf { it.isNotEmpty() }
            ?: return McpToolResult.error("`name` is required")
        val source = arguments.getString("source")
            ?: return McpToolResult.error("`source` is required")

        val moduleName = arguments.getString("module")?.trim()?.takeIf { it.isNotEmpty() }
        // Whitespace is trimmed first, then surrounding slashes, so " /ui/login/ " becomes
        // "ui/login". A value made only of slashes counts as absent.
        val targetPackage = arguments.getString("package")?.trim()?.trim('/')?.takeIf { it.isNotEmpty() }
        if (targetPackage != null && moduleName == null) {
            return McpToolResult.error("`package` needs a `module`: folders live inside a module.")
        }
        val saved = FlowMcpTools.checkFlowForSave(source, arguments, translationContext(), app.project.flows.value)
            .getOrElse { return McpToolResult.error(it.message.orEmpty()) }

        // This is read before findOrCreateModuleId runs with create = true, so the reply can still
        // tell whether the module is new.
        val moduleExists =
            moduleName == null ||
                app.project.modules.value.any { it.name.equals(moduleName, ignoreCase = true) }

        // Folder ids are taken before module and package resolution. Any id missing from this set
        // afterwards is reported as a created folder.
        val foldersBefore = app.project.folders.value.map { it.id }.toSet()
        val moduleId = moduleName?.let { PathResolver.findOrCreateModuleId(app, it, create = true) }
        val (packagePath, folderId) = FlowMcpTools.resolveFlowPackage(app, moduleId, targetPackage)
            .getOrElse { return McpToolResult.error(it.message.orEmpty()) }
        // The name lookup is scoped to this module and folder, so the same name may still exist in
        // another folder.
        FlowLookup.findFlow(app.project.flows.value, moduleId, folderId, name)?.let { existing ->
            return McpToolResult.error(
                "A flow named '${existing.name}' already exists in that folder (flowId ${existing.id}). " +
                    "Pick another name, or use update_flow.",
            )
        }
        val flow = app.project.createFlow(moduleId, name, source, folderId)
        AuditLog.log(
            "MCP",
            "save_flow",
            detail = "flowId=${flow.id} name=$name${saved.logNote}",
        )

        val createdFolders = app.project.folders.value
            .filter { it.id !in foldersBefore }
            .map { it.name }
        return McpToolResult.text(
            FlowMcpTools.describeSavedFlow(
                name = name,
                flowId = flow.id,
                module = moduleName,
                packageName = packagePath,
                createdModule = moduleName != null && !moduleExists,
                createdFolders = createdFolders,
            ) + saved.note,
        )
    }

}
