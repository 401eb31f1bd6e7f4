/*
 * Builds three MCP tools that move saved units, scenarios or chains into a target module by id,
 * with units and scenarios optionally going into a folder inside it. Each tool follows the same
 * order: read and de-duplicate the ids, reject unknown ids, reject names that clash among the
 * moved items, find or create the module, reject names that clash with what is already in the
 * target, then call the store's move and return a summary built by summarizeMove. Units get their
 * target folder created before the clash check and prune the source folders the move empties.
 * Scenarios check clashes before creating any folder and never prune. Chains have no folders, so
 * the whole module is the target.
 */
package app.mcp.tools

import ge.devtool.app.plugin.api.mcp.McpTool
import ge.devtool.app.plugin.api.mcp.McpToolResult
import ge.devtool.app.plugin.api.mcp.McpToolTier
import ge.devtool.app.storage.AuditLog
import kotlinx.serialization.json.JsonObject

// Reorganisation tools. Moves keep the object ids.
internal object MoveTools {

    /** Move saved flow units to another module and/or a folder path inside one,
     *  creating what doesn't exist. Referenced by id, so scenarios, chains and
     *  run history keep working. */
    fun moveFlowTool(session: AppState): McpTool = FlowMcpTools.newTool(
        name = "move_flow",
        description = "Move saved units (`flowIds`) into `module` and, optionally, the folder " +
            "path `package` inside it relative to its Units (e.g. \"auth\", not " +
            "\"units/auth\"); modules and folders are created if missing, across modules too. " +
            "Ids stay the same, so scenarios, chains and run history keep working: reorganise " +
            "with this instead of saving copies. Folders the move leaves empty are removed. " +
            "Fails if a unit with the same name is already in the target folder.",
        schema = """{"type":"object","properties":{"flowIds":{"type":"array","items":{"type":"string"},"minItems":1},"module":{"type":"string","minLength":1},"package":{"type":"string"}},"required":["flowIds","module"],"additionalProperties":false}""",
        tier = McpToolTier.CONTROL
    ) { args ->
        val flowIds = args.getStringsOrEmpty("flowIds")
            .getOrElse { return@newTool McpToolResult.error(it.message.orEmpty()) }.distinct()
        // The check runs after distinct(), so an empty list stops here before any lookup, whatever
        // the schema's minItems says.
        if (flowIds.isEmpty()) return@newTool McpToolResult.error("`flowIds` needs at least one unit.")
        // Surrounding spaces are trimmed and a blank value becomes null, so "  " is rejected like
        // a missing module.
        val module = args.getString("module")?.trim()?.ifBlank { null }
            ?: return@newTool McpToolResult.error("`module` is required")
        // Spaces and then leading or trailing slashes are stripped, so " /auth/login/ " becomes
        // "auth/login". A blank value or "/" becomes null, and targetFolder then stays null.
        val pkg = args.getString("package")?.trim()?.trim('/')?.ifBlank { null }

        // Ids are looked up in one snapshot of the store's files, taken once for this call.
        val filesById = session.store.files.value.associateBy { it.id }
        val unknown = flowIds.filter { it !in filesById }
        if (unknown.isNotEmpty()) {
            // All unknown ids are reported together, and nothing in the store has changed yet.
            return@newTool McpToolResult.error("Unknown flowIds: ${unknown.joinToString()}. Call get_project_structure.")
        }
        // getValue cannot miss here because every id passed the unknown check. The list keeps the
        // order of flowIds.
        val moving = flowIds.map { filesById.getValue(it) }

        // Two moved units whose names match could never share a target folder, so this is rejected
        // before the target is looked at.
        duplicateNameError(moving.map { it.name }, subject = "units", redo = "update_flow")
            ?.let { return@newTool McpToolResult.error(it) }

        // Evaluated before findOrCreateModuleId, so the summary can say whether the module is new.
        // The comparison ignores case, so "Auth" counts as an existing "auth".
        val moduleCreated = session.store.modules.value.none { it.name.equals(module, ignoreCase = true) }
        // Snapshot of folder ids. The diff at the move's end also reports folders that
        // resolveNodeId creates below, not only ones made by moveFiles.
        val foldersBefore = session.store.folders.value.map { it.id }.toSet()
        val targetModule = PathResolver.findOrCreateModuleId(session, module, create = true)
            ?: return@newTool McpToolResult.error("Could not create module '$module'.")
        val targetFolderPath = pkg?.let { PathResolver.resolveUnitPath(session, targetModule, it) }
        // For units the folder is created here, before the clash check, which is why folder ids
        // were captured above.
        val targetFolder = targetFolderPath?.let { path ->
            PathResolver.resolveNodeId(session, targetModule, path)
                ?: return@newTool McpToolResult.error("Could not create folder '$path'.")
        }

        // The moved units are excluded, so a unit that already sits in the target folder is not
        // counted as clashing with itself.
        val occupied = session.store.files.value
            .filter { it.module == targetModule && it.folder == targetFolder && it.id !in flowIds }
            .map { it.name }
        // Catches both kinds of clash: a moved name matching a unit already in the folder, and
        // moved names matching each other.
        val clashes = moving.map { it.name }.clashingNames(occupied)
        if (clashes.isNotEmpty()) {
            return@newTool McpToolResult.error(
                "The target folder would hold two units named " +
                    "${clashes.joinToString { "'$it'" }}. Rename one (update_flow) or " +
                    "pick another folder."
            )
        }

        // Folders the moved units come from, taken before the move.
        val sourceFolders = moving.mapNotNull { it.folder }.toSet()
        // The de-duplicated flowIds are passed, so each unit moves once even if the caller
        // repeated an id.
        session.store.moveFiles(flowIds, targetModule, targetFolder)

        val newFolders = session.store.folders.value
            .filter { it.id !in foldersBefore }.map { it.name }
        // The target folder is removed from the candidates so the folder the units just entered is
        // never pruned. The returned names feed the summary.
        val pruned = PathResolver.pruneEmptyUnitFolders(session, sourceFolders - setOfNotNull(targetFolder))

        // The module text is logged as the caller gave it, and pkg is logged as an empty string
        // when no package was given.
        AuditLog.log("MCP", "move_flow", details = "units=${flowIds.size} module=$module package=${pkg.orEmpty()}")
        // The unit summary shows the resolved targetFolderPath, while the scenario tool shows the
        // caller's folder text.
        McpToolResult.text(
            summarizeMove(
                count = moving.size, kind = "unit", module = module, folder = targetFolderPath,
                createdModule = moduleCreated, createdFolders = newFolders,
                pruned = pruned
            )
        )
    }

    /** Move saved scenarios to another module and, optionally, a scenario folder.
     *  Folders the move leaves empty keep existing. */
    fun moveScenarioTool(session: AppState): McpTool = FlowMcpTools.newTool(
        name = "move_scenario",
        description = "Move saved scenarios (`scenarioIds`) into `module` and, optionally, " +
            "the scenario folder path `folder` (e.g. \"checkout/guest\"); modules and folders " +
            "are created if missing. Ids stay the same, so chains and run history keep " +
            "working: reorganise with this instead of saving copies. Folders stay even " +
            "when the move leaves them empty (delete one with scenario_folder). Fails if " +
            "the target folder already has a scenario with the same name.",
        schema = """{"type":"object","properties":{"scenarioIds":{"type":"array","items":{"type":"string"},"minItems":1},"module":{"type":"string","minLength":1},"folder":{"type":"string"}},"required":["scenarioIds","module"],"additionalProperties":false}""",
        tier = McpToolTier.CONTROL
    ) { args ->
        val scenarioIds = args.getStringsOrEmpty("scenarioIds")
            .getOrElse { return@newTool McpToolResult.error(it.message.orEmpty()) }.distinct()
        if (scenarioIds.isEmpty()) return@newTool McpToolResult.error("`scenarioIds` needs at least one scenario.")
        val module = args.getString("module")?.trim()?.ifBlank { null }
            ?: return@newTool McpToolResult.error("`module` is required")
        // Normalised like the unit tool's package: trimmed, slashes stripped at both ends, and
        // blank becomes null.
        val folder = args.getString("folder")?.trim()?.trim('/')?.ifBlank { null }

        val scenariosById = session.store.scenarios.value.associateBy { it.id }
        val unknown = scenarioIds.filter { it !in scenariosById }
        if (unknown.isNotEmpty()) {
            return@newTool McpToolResult.error("Unknown scenarioIds: ${unknown.joinToString()}. Call get_project_structure.")
        }
        val moving = scenarioIds.map { scenariosById.getValue(it) }
        // Same rule as for units: moved scenarios whose names match each other can never share a
        // folder.
        duplicateNameError(moving.map { it.name }, subject = "scenarios", redo = "update_scenario")
            ?.let { return@newTool McpToolResult.error(it) }

        val moduleCreated = session.store.modules.value.none { it.name.equals(module, ignoreCase = true) }
        val targetModule = PathResolver.findOrCreateModuleId(session, module, create = true)
            ?: return@newTool McpToolResult.error("Could not create module '$module'.")

        // When the target folder doesn't exist yet, nothing in it can clash.
        val targetFolderPath = folder?.let { PathResolver.toScenarioPath(session, targetModule, it) }
        // The strict lookup only finds an existing folder and yields null when it is missing, so
        // nothing is created before the clash check passes.
        val resolvedNow = targetFolderPath?.let {
            PathResolver.resolveScenarioFolderIdStrict(session, targetModule, it)
        }
        // Three cases. With no folder given, resolvedNow is null and names are compared against
        // scenarios that have no folder in the module. With an existing folder, names are compared
        // inside it. With a missing folder, the list is empty.
        val occupied = if (targetFolderPath == null || resolvedNow != null) {
            session.store.scenarios.value
                .filter { it.module == targetModule && it.folder == resolvedNow && it.id !in scenarioIds }
                .map { it.name }
        } else emptyList()
        val clashes = moving.map { it.name }.clashingNames(occupied)
        if (clashes.isNotEmpty()) {
            return@newTool McpToolResult.error(
                "The target folder would hold two scenarios named " +
                    "${clashes.joinToString { "'$it'" }}. Rename one (update_scenario) " +
                    "or pick another folder."
            )
        }

        // Folder ids are captured only after the clash check, just before the non-strict resolve
        // below, which may create folders.
        val foldersBefore = session.store.folderEntries.value.map { it.id }.toSet()
        // The non-strict resolve creates missing folders. Because it runs after the clash check, a
        // rejected move never leaves new folders behind.
        val targetFolder = targetFolderPath?.let { PathResolver.resolveScenarioFolderId(session, targetModule, it) }
        session.store.moveScenarios(scenarioIds, targetModule, targetFolder)

        val newFolders = session.store.folderEntries.value
            .filter { it.id !in foldersBefore }.map { it.name }

        AuditLog.log("MCP", "move_scenario", details = "scenarios=${scenarioIds.size} module=$module folder=${folder.orEmpty()}")
        // pruned is always empty, because scenario folders stay even when the move leaves them
        // empty.
        McpToolResult.text(
            summarizeMove(
                count = moving.size, kind = "scenario", module = module, folder = folder,
                createdModule = moduleCreated, createdFolders = newFolders,
                pruned = emptyList()
            )
        )
    }

    /** Move saved chains into another module, by id. Chains have no
     *  folders, so there is no `package` to give. */
    fun moveChainTool(session: AppState): McpTool = FlowMcpTools.newTool(
        name = "move_chain",
        description = "Move saved chains (`chainIds`) into `module`, created if missing. " +
            "Chains have no folders. Ids stay the same, so chains that include them and run " +
            "history keep working: reorganise with this instead of saving copies. Fails if " +
            "the module already has a chain with the same name.",
        schema = """{"type":"object","properties":{"chainIds":{"type":"array","items":{"type":"string"},"minItems":1},"module":{"type":"string","minLength":1}},"required":["chainIds","module"],"additionalProperties":false}""",
        tier = McpToolTier.CONTROL
    ) { args ->
        val chainIds = args.getStringsOrEmpty("chainIds")
            .getOrElse { return@newTool McpToolResult.error(it.message.orEmpty()) }.distinct()
        if (chainIds.isEmpty()) return@newTool McpToolResult.error("`chainIds` needs at least one chain.")
        val module = args.getString("module")?.trim()?.ifBlank { null }
            ?: return@newTool McpToolResult.error("`module` is required")

        val chainsById = session.store.chains.value.associateBy { it.id }
        val unknown = chainIds.filter { it !in chainsById }
        if (unknown.isNotEmpty()) {
            return@newTool McpToolResult.error("Unknown chainIds: ${unknown.joinToString()}. Call get_project_structure.")
        }
        val moving = chainIds.map { chainsById.getValue(it) }
        duplicateNameError(moving.map { it.name }, subject = "chains", redo = "update_chain")
            ?.let { return@newTool McpToolResult.error(it) }

        val moduleCreated = session.store.modules.value.none { it.name.equals(module, ignoreCase = true) }
        val targetModule = PathResolver.findOrCreateModuleId(session, module, create = true)
            ?: return@newTool McpToolResult.error("Could not create module '$module'.")

        // With no folders, every other chain in the target module is a possible clash. The moved
        // chains themselves are excluded.
        val occupied = session.store.chains.value
            .filter { it.module == targetModule && it.id !in chainIds }
            .map { it.name }
        val clashes = moving.map { it.name }.clashingNames(occupied)
        if (clashes.isNotEmpty()) {
            return@newTool McpToolResult.error(
                "Module '$module' would hold two chains named " +
                    "${clashes.joinToString { "'$it'" }}. Rename one (update_chain) first."
            )
        }
        // Only ids that passed every check reach the store.
        session.store.moveChains(chainIds, targetModule)

        AuditLog.log("MCP", "move_chain", details = "chains=${chainIds.size} module=$module")
        McpToolResult.text(
            summarizeMove(
                count = moving.size, kind = "chain", module = module, folder = null,
                createdModule = moduleCreated, createdFolders = emptyList(),
                pruned = emptyList()
            )
        )
    }

    /** Error text when two of the moved objects share a name, or null. */
    private fun duplicateNameError(names: List<String>, subject: String, redo: String): String? {
        // An empty `other` means only matches among the moved names themselves count.
        val clashing = names.clashingNames(emptyList())
        if (clashing.isEmpty()) return null
        return "Two of the $subject being moved are named " +
            "${clashing.joinToString { "'$it'" }}, and one place can't hold both. " +
            "Rename one ($redo) first."
    }

    /** Names from this list that match a name in `other` or another entry of this
     *  list; of names that match each other, only the first is kept. */
    fun List<String>.clashingNames(other: List<String>): Set<String> {
        // Collects every name that clashes with anything, keeping both sides of a match between
        // siblings at first.
        val out = mutableListOf<String>()
        forEachIndexed { i, name ->
            val clashesWithExisting = other.any { NameMatcher.matches(it, name) }
            // The j != i test stops an entry from matching itself. Two entries at different
            // indices are still compared.
            val clashesWithSibling = withIndex().any { (j, o) -> j != i && NameMatcher.matches(o, name) }
            if (clashesWithExisting || clashesWithSibling) out += name
        }
        val result = LinkedHashSet<String>()
        // Removes duplicates with NameMatcher rather than equality. If x and y match each other,
        // only the earlier x is kept, and LinkedHashSet keeps list order for the error text.
        for (name in out) {
            if (result.none { NameMatcher.matches(it, name) }) result += name
        }
        return result
    }

    /**
     * Builds the text result returned by all three tools. It does no store access and uses only
     * its arguments.
     */
    fun summarizeMove(
        count: Int,
        kind: String,
        module: String,
        folder: String?,
        createdModule: Boolean,
        createdFolders: List<String>,
        pruned: List<String>
    ): String = buildString {
        // Plural suffix. A count of 1 gives "unit", and anything else, including 0, gives "units".
        val s = if (count == 1) "" else "s"
        // A null folder drops out of the path, so count 2, kind "unit", module "shop" and folder
        // "auth" give "Moved 2 units to shop/auth.", while folder null gives "shop".
        append("Moved $count $kind$s to ${listOfNotNull(module, folder).joinToString("/")}.")
        // The new module is listed first, then each new folder in the order the caller passed
        // them.
        val created = buildList {
            if (createdModule) add("module '$module'")
            for (createdFolder in createdFolders) add("folder '$createdFolder'")
        }
        // The sentence is omitted entirely when nothing was created, as it always is for a chain
        // move into an existing module.
        if (created.isNotEmpty()) append(" Created: ${created.joinToString()}.")
        if (pruned.isNotEmpty()) append(" Removed empty folders: ${pruned.joinToString { "'$it'" }}.")
        append(
            " Ids are unchanged, so everything that uses ${if (count == 1) "it" else "them"} " +
                "and run history keep working."
        )
    }
}
