package app.mcp.tools

import ge.devtool.app.plugin.api.mcp.McpTool
import ge.devtool.app.plugin.api.mcp.McpToolResult
import ge.devtool.app.plugin.api.mcp.McpToolTier
import ge.devtool.app.storage.AuditLog

/**
 * Folder management over MCP: create, rename and delete a scenario folder in a
 * module's Scenarios tree, addressed by the path it appears in under the module.
 * Creating on a missing module creates it; rename and delete only find folders
 * that are there.
 */
object ScenarioFolderTools {
    // A missing module is created only for `create`: renaming or deleting can
    // only reach a folder that is there.
    fun createScenarioFolderTool(session: AppState): McpTool = FlowMcpTools.newTool(
        name = "scenario_folder",
        description =
            "Manage a module's scenario folders (`folder` is a path inside the module's " +
                "Scenarios, e.g. \"checkout/guest\"). `action`: \"create\" (missing folders " +
                "on the path are made; an empty folder is kept), \"rename\" (the last folder " +
                "of the path gets `name`), \"delete\" (the folder and the folders in it go; " +
                "their scenarios move up to its parent, none are deleted). To put scenarios " +
                "in a folder use save_scenario's `folder` or move_scenario. get_project_structure " +
                "lists each module's folders.",
        schema =
            """{"type":"object","properties":{"action":{"type":"string","enum":["create","rename","delete"]},"module":{"type":"string","minLength":1},"folder":{"type":"string","minLength":1},"name":{"type":"string"}},"required":["action","module","folder"],"additionalProperties":false}""",
        tier = McpToolTier.CONTROL,
    ) { json ->
        val action = JsonArgs.getString(json, "action")
            ?: return@newTool McpToolResult.error("`action` is required")
        val module = JsonArgs.getString(json, "module")?.trim()?.takeIf { it.isNotEmpty() }
            ?: return@newTool McpToolResult.error("`module` is required")
        val folder = JsonArgs.getString(json, "folder")?.trim()?.trim('/')
            ?.takeIf { it.isNotBlank() }
            ?: return@newTool McpToolResult.error("`folder` is required")
        // Catches paths like " / / " that survive both trims but hold only separators and spaces.
        if (folder.split('/').all { it.isBlank() }) {
            return@newTool McpToolResult.error("`folder` has no folder name in it.")
        }
        // Only "create" may make the module. An unknown action with a missing module gets the
        // module error, not the action error.
        val moduleId = PathResolver.findOrCreateModuleId(session, module, create = action == "create")
            ?: return@newTool McpToolResult.error("No module '$module'. Call get_project_structure.")

        // null when `folder` names the module's Scenarios itself
        val folderPath = PathResolver.toScenarioPath(session, moduleId, folder)
            ?: return@newTool McpToolResult.error("`folder` is the module's Scenarios itself.")
        when (action) {
            "create" -> createFolder(session, moduleId, module, folderPath)
            "delete" -> deleteFolder(session, moduleId, module, folderPath)
            "rename" -> renameFolder(session, moduleId, module, folderPath, JsonArgs.getString(json, "name")?.trim().orEmpty())
            else -> McpToolResult.error("`action` is create, rename or delete.")
        }
    }

    /**
     * resolveScenarioFolderId creates missing folders on the way down, so the folders
     * that were not there before are the ones it made - the reply names those.
     */
    private fun createFolder(session: AppState, moduleId: String, moduleName: String, folder: String): McpToolResult {
        // These are the ids before the call. Any folder id not in this set afterwards was made by
        // this call.
        val before = session.scenarioStore.folders.value.map { it.id }.toSet()
        PathResolver.resolveScenarioFolderId(session, moduleId, folder)
            ?: return McpToolResult.error("Could not create '$folder'.")
        // Only names are listed, not paths. For "a/b" with neither present, the reply names 'a'
        // and 'b'.
        val created = session.scenarioStore.folders.value.filter { it.id !in before }.map { it.name }
        AuditLog.log("MCP", "scenario_folder", message = "create module=$moduleName folder=$folder")
        return McpToolResult.text(
            if (created.isEmpty()) {
                "Folder '$folder' already exists in $moduleName."
            } else {
                "Created ${created.joinToString { "'$it'" }} in $moduleName: '$folder' is ready."
            },
        )
    }

    private fun renameFolder(session: AppState, moduleId: String, moduleName: String, folder: String, name: String): McpToolResult {
        // `name` arrives trimmed, so a name of only spaces is empty here. A '/' would make the
        // name span two levels.
        if (name.isEmpty() || '/' in name) {
            return McpToolResult.error("`name` is the folder's new name (no '/').")
        }

        // The strict lookup never creates folders, so a wrong path ends here without changing
        // anything.
        val targetId = PathResolver.resolveScenarioFolderIdStrict(session, moduleId, folder)
            ?: return McpToolResult.error("No folder '$folder'.")
        val target = session.scenarioStore.folders.value.first { it.id == targetId }

        // a sibling whose name differs only in case counts as a clash
        val clash = session.scenarioStore.folders.value.any {
            // The target itself is skipped, so changing only the case of its own name, e.g.
            // "Guest" to "guest", is allowed.
            it.id != targetId && it.moduleId == moduleId && it.parentId == target.parentId && it.name.equals(name, ignoreCase = true)
        }
        if (clash) return McpToolResult.error("A folder named '$name' is already next to it.")

        session.scenarioStore.folderRepository.rename(targetId, name)
        AuditLog.log("MCP", "scenario_folder", message = "rename module=$moduleName folder=$folder name=$name")
        return McpToolResult.text("Renamed '$folder' to '$name'.")
    }

    /**
     * The scenarios in the folder's subtree are counted before the delete; they
     * move up to the folder's parent.
     */
    private fun deleteFolder(session: AppState, moduleId: String, moduleName: String, folder: String): McpToolResult {
        val targetId = PathResolver.resolveScenarioFolderIdStrict(session, moduleId, folder)
            ?: return McpToolResult.error("No folder '$folder'.")
        val target = session.scenarioStore.folders.value.first { it.id == targetId }

        // The subtree is counted before the delete, because its folders are gone afterwards.
        val inTree = collectSubfolders(session, targetId)
        val moved = session.scenarioStore.scenarios.value.count { it.folderId in inTree }

        session.scenarioStore.folderRepository.delete(targetId)
        AuditLog.log("MCP", "scenario_folder", message = "delete module=$moduleName folder=$folder scenarios=$moved")
        // A null path means the parent is the module's top level.
        val parent = PathResolver.buildScenarioPath(session, target.parentId)?.let { "'$it'" } ?: "the module's top level"
        return McpToolResult.text(
            "Deleted '$folder'" + if (moved == 0) {
                "; it had no scenarios."
            } else {
                "; its ${if (moved == 1) "1 scenario" else "$moved scenarios"} moved to $parent."
            },
        )
    }

    /**
     * The folder and every folder reachable through its children.
     */
    private fun collectSubfolders(session: AppState, root: String): Set<String> {
        val tree = mutableSetOf(root)
        // Breadth-first walk: each pass finds the children of the previous pass's folders.
        var frontier = listOf(root)
        while (frontier.isNotEmpty()) {
            // only ids not collected yet go on, so a parent cycle still ends the loop
            val children = session.scenarioStore.folders.value.filter { it.parentId in frontier }.map { it.id }
            frontier = children.filter { tree.add(it) }
        }
        return tree
    }
}
