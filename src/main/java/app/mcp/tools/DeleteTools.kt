/*
 * Defines the four delete tools exposed over MCP: flows (units), scenarios, chains and package
 * folders. Each handler validates its id argument against the current project snapshot in the
 * shared AppState, then collects the scenarios and chains whose slot lists still point at the
 * target. Without `force` set to true, a non-empty list is returned as an error and nothing
 * changes. Otherwise the matching AppState delete call runs, an audit entry is written, and a
 * summary is returned. The pure helpers at the bottom do the matching, folder-tree walking and
 * message formatting.
 */
package app.mcp.tools

import ge.devtool.app.plugin.api.mcp.McpTool
import ge.devtool.app.plugin.api.mcp.McpToolResult
import ge.devtool.app.plugin.api.mcp.McpToolTier
import ge.devtool.app.storage.AuditLog

/**
 * The four destructive delete tools.
 *
 * Each one refuses and lists what still refers to the target (for a package: the units inside it)
 * unless the caller passes `force: true`.
 */
internal object DeleteTools {

    /**
     * All four tools are built over the same AppState instance, so every handler reads the project
     * values current at call time rather than at registration.
     */
    fun tools(state: AppState): List<McpTool> = listOf(
        deleteFlowTool(state),
        deleteScenarioTool(state),
        deleteChainTool(state),
        deletePackageTool(state),
    )

    // ---- tools ----

    private fun deleteFlowTool(state: AppState) = ToolFactory.newTool(
        name = "delete_flow",
        description = "Delete a saved flow (unit) by `flowId`. If scenarios (as a step or watcher) " +
            "or chains still use it, nothing is deleted and they are listed; pass `force: true` to " +
            "delete it AND remove it from them. The user can undo it in the app (⌘Z / Ctrl+Z in the " +
            "project tree); you can't. Only do it when the user asked for this flow to be deleted.",
        schema = buildObjectSchema("flowId"),
        tier = McpToolTier.DESTRUCTIVE,
    ) { args ->
        val id = JsonArgs.getString(args, "flowId")?.takeIf { it.isNotBlank() }
            ?: return@newTool McpToolResult.error("`flowId` is required")
        // Looks the id up in the current units list, so the unit name is available for every later
        // message even after deletion.
        val unit = state.project.units.value.firstOrNull { it.id == id }
            ?: return@newTool McpToolResult.error("No flow with id '$id'. Call list_flows for valid ids.")
        // Gathers scenario steps, scenario watchers, chain sources and chain watchers. A container
        // appears once per category it matches, so the same scenario can be listed twice, once as
        // a step user and once as a watcher user.
        val dependents = findReferences(state, id)
        // Only an explicit `true` overrides the refusal; a missing, null or false `force` all
        // refuse.
        if (dependents.isNotEmpty() && JsonArgs.getBoolean(args, "force") != true) {
            return@newTool McpToolResult.error(
                "Not deleted: '${unit.name}' is used by ${describeReferences(dependents)}. " +
                    "Ask the user; pass force=true to delete it and remove it from those.",
            )
        }
        // A null result from the delete call is reported as the flow already being gone rather
        // than as a success, so no audit entry is written for it.
        if (state.deleteUnits(listOf(id), "unit '${unit.name}'") == null) {
            return@newTool alreadyGone(unit.name)
        }
        // `detached` counts Reference entries (containers per category), not individual slots; a
        // chain using the flow three times adds one.
        AuditLog.log("MCP", "delete_flow", message = "flowId=$id name=${unit.name} detached=${dependents.size}")
        McpToolResult.text(
            "Deleted flow '${unit.name}' ($id)" +
                if (dependents.isEmpty()) "." else " and removed it from ${describeReferences(dependents)}.",
        )
    }

    /**
     * Unlike delete_flow, only chain sources are searched here, matched against the bare scenario
     * id.
     */
    private fun deleteScenarioTool(state: AppState) = ToolFactory.newTool(
        name = "delete_scenario",
        description = "Delete a scenario by `scenarioId` (its units stay). If chains use it, nothing " +
            "is deleted and they are listed; `force: true` deletes it and removes it from them. The " +
            "user can undo it in the app (⌘Z / Ctrl+Z in the project tree); you can't. Only when the user asked for it.",
        schema = buildObjectSchema("scenarioId"),
        tier = McpToolTier.DESTRUCTIVE,
    ) { args ->
        val id = JsonArgs.getString(args, "scenarioId")?.takeIf { it.isNotBlank() }
            ?: return@newTool McpToolResult.error("`scenarioId` is required")
        // The error points to get_project_structure because the scenario lookup has no list tool
        // of its own.
        val scenario = state.project.scenarios.value.firstOrNull { it.id == id }
            ?: return@newTool McpToolResult.error("No scenario with id '$id'. Call get_project_structure.")
        // Scenario watchers and other scenarios are not checked, so the only possible dependents
        // are chains.
        val dependents = buildReferences(setOf(id), chainHolders(state), "chain")
        if (dependents.isNotEmpty() && JsonArgs.getBoolean(args, "force") != true) {
            return@newTool McpToolResult.error(
                "Not deleted: '${scenario.name}' is used by ${describeReferences(dependents)}. " +
                    "Ask the user; pass force=true to delete it and remove it from those.",
            )
        }
        // As with flows, a null result means nothing was deleted and the tool reports the scenario
        // as already gone.
        if (state.deleteScenario(id, "scenario '${scenario.name}'") == null) {
            return@newTool alreadyGone(scenario.name)
        }
        // Written only after a successful delete, so the log never records refused or vanished
        // targets.
        AuditLog.log("MCP", "delete_scenario", message = "scenarioId=$id name=${scenario.name} detached=${dependents.size}")
        McpToolResult.text(
            "Deleted scenario '${scenario.name}' ($id); its units are kept" +
                if (dependents.isEmpty()) "." else ". Removed it from ${describeReferences(dependents)}.",
        )
    }

    /**
     * Nested chains are found by the "chain::" prefixed form of the id in other chains' sources.
     */
    private fun deleteChainTool(state: AppState) = ToolFactory.newTool(
        name = "delete_chain",
        description = "Delete a chain by `chainId` (its scenarios and units stay). If other chains " +
            "nest it, nothing is deleted and they are listed; `force: true` deletes it and removes it " +
            "from them. The user can undo it in the app (⌘Z / Ctrl+Z in the project tree); you can't. Only when the user asked for it.",
        schema = buildObjectSchema("chainId"),
        tier = McpToolTier.DESTRUCTIVE,
    ) { args ->
        val id = JsonArgs.getString(args, "chainId")?.takeIf { it.isNotBlank() }
            ?: return@newTool McpToolResult.error("`chainId` is required")
        val chain = state.project.chains.value.firstOrNull { it.id == id }
            ?: return@newTool McpToolResult.error("No chain with id '$id'. Call get_project_structure.")
        // A chain whose own sources contained its prefixed id would otherwise block its own
        // deletion.
        val dependents = buildReferences(
            setOf("chain::$id"),
            // The chain itself is not one of its own dependents.
            chainHolders(state).filter { it.id != id },
            "chain",
        )
        // The wording says "nested in" because every dependent here is a chain containing this
        // one.
        if (dependents.isNotEmpty() && JsonArgs.getBoolean(args, "force") != true) {
            return@newTool McpToolResult.error(
                "Not deleted: '${chain.name}' is nested in ${describeReferences(dependents)}. " +
                    "Ask the user; pass force=true to delete it and remove it from those.",
            )
        }
        // Only the chain id is passed; its scenarios and units are not touched, as the success
        // message states.
        if (state.deleteChain(id, "chain '${chain.name}'") == null) {
            return@newTool alreadyGone(chain.name)
        }
        AuditLog.log("MCP", "delete_chain", message = "chainId=$id name=${chain.name} detached=${dependents.size}")
        McpToolResult.text(
            "Deleted chain '${chain.name}' ($id); its scenarios and units are kept" +
                if (dependents.isEmpty()) "." else ". Removed it from ${describeReferences(dependents)}.",
        )
    }

    /**
     * The schema is written out inline because this tool needs two required keys, which the
     * single-key schema builder cannot express.
     */
    private fun deletePackageTool(state: AppState) = ToolFactory.newTool(
        name = "delete_package",
        description = "Delete a package folder (and its sub-folders) by `module` and `path` as in " +
            "get_project_structure, e.g. \"auth\". Empty folders are deleted straight away. If units " +
            "are inside, nothing is deleted and they are counted; `force: true` deletes the folder " +
            "WITH its units and removes those units from scenarios and chains. The user can undo it in " +
            "the app (⌘Z / Ctrl+Z in the project tree); you can't. Only when the user asked for it.",
        schema = "{\"type\":\"object\",\"properties\":{\"module\":{\"type\":\"string\"},\"path\":{\"type\":\"string\"},\"force\":{\"type\":\"boolean\"}},\"required\":[\"module\",\"path\"],\"additionalProperties\":false}",
        tier = McpToolTier.DESTRUCTIVE,
    ) { args ->
        val moduleName = JsonArgs.getString(args, "module")?.takeIf { it.isNotBlank() }
            ?: return@newTool McpToolResult.error("`module` is required")
        // Blank values are rejected before trimming, so a path of only slashes and spaces passes
        // this check and is caught later by resolution.
        val path = JsonArgs.getString(args, "path")?.takeIf { it.isNotBlank() }
            ?: return@newTool McpToolResult.error("`path` is required")
        // Strips leading and trailing slashes and spaces, e.g. "/auth/login/ " becomes
        // "auth/login".
        val packagePath = path.trim('/', ' ')
        // With `create = false` the lookup only finds an existing module; an unknown name yields
        // null and the error below.
        val moduleId = PathResolver.findOrCreateModuleId(state, moduleName, create = false)
            ?: return@newTool McpToolResult.error("No module named '$moduleName'. Call get_project_structure.")
        val rootId = resolvePackageId(state, moduleId, packagePath)
            ?: return@newTool McpToolResult.error("No package '$packagePath' in module '$moduleName'. Call get_project_structure.")

        // Edges cover every folder in every module. That is harmless because the walk only
        // descends from rootId.
        val edges = state.project.unitFolders.value.map { it.id to it.parentId }
        // The set includes rootId itself, so its size minus one is the sub-folder count reported
        // later.
        val folderIds = collectReachable(edges, rootId)
        // Units in any folder of the subtree count, not only those directly in the root folder.
        val unitsInside = state.project.units.value.filter { it.folderId in folderIds }

        // An empty subtree is deleted without needing `force`.
        if (unitsInside.isNotEmpty() && JsonArgs.getBoolean(args, "force") != true) {
            // At most ten names are listed. With twelve units the list shows ten names followed by
            // ", …", while the count still says 12.
            return@newTool McpToolResult.error(
                "Not deleted: '$packagePath' holds ${unitsInside.size} unit(s): " +
                    unitsInside.take(10).joinToString { "'${it.name}'" }.let { if (unitsInside.size > 10) "$it, …" else it } +
                    ". Ask the user; pass force=true to delete them too.",
            )
        }
        // Computed before deletion, while the references still exist. It sums per unit, so one
        // scenario using two of the units adds two.
        val detached = unitsInside.sumOf { findReferences(state, it.id).size }
        // Only the root folder id is passed; the sub-folders and units counted above are expected
        // to go with it.
        if (state.deleteFolder(rootId, "folder '$packagePath'") == null) {
            return@newTool alreadyGone(packagePath)
        }
        AuditLog.log(
            "MCP", "delete_package",
            message = "module=$moduleName path=$packagePath folders=${folderIds.size} units=${unitsInside.size} detached=$detached",
        )
        // With three folders, two units and four references, this reads "Deleted package 'auth' in
        // 'core' with 2 sub-folder(s) and 2 unit(s), removing them from 4 scenario/chain(s)."; an
        // empty single folder gives just "Deleted package 'auth' in 'core'.".
        McpToolResult.text(
            "Deleted package '$packagePath' in '$moduleName'" +
                (if (folderIds.size > 1) " with ${folderIds.size - 1} sub-folder(s)" else "") +
                (if (unitsInside.isEmpty()) "." else " and ${unitsInside.size} unit(s)") +
                if (detached > 0) ", removing them from $detached scenario/chain(s)." else
                    if (unitsInside.isEmpty()) "" else ".",
        )
    }

    // ---- sweeping ----

    /**
     * Resolve a package path to its folder id, one segment at a time under [moduleId].
     */
    private fun resolvePackageId(state: AppState, moduleId: String, path: String): String? {
        // Null stands for "top level", so the first segment must match a folder with no parent.
        var parentId: String? = null
        // The path goes through PathResolver first. A null there means no package, without
        // scanning folders.
        val resolvedPath = PathResolver.resolveUnitPath(state, moduleId, path) ?: return null
        // Each segment is matched case-insensitively under the folder found for the previous one.
        // A missing segment anywhere returns null.
        for (segment in resolvedPath.split('/')) {
            parentId = state.project.unitFolders.value.firstOrNull {
                it.moduleId == moduleId && it.parentId == parentId && it.name.equals(segment, ignoreCase = true)
            }?.id ?: return null
        }
        // After the loop this holds the id of the folder named by the last segment.
        return parentId
    }

    /** One container that still refers to a deleted thing. */
    internal data class Reference(val kind: String, val id: String, val name: String, val indices: List<Int>)

    /** Every scenario and chain that refers to [itemId], as a step or as a watcher. */
    private fun findReferences(state: AppState, itemId: String): List<Reference> =
        buildReferences(setOf(itemId), scenarioHolders(state), "scenario") +
            buildReferences(setOf(itemId), state.project.scenarios.value.map { Holder(it.id, it.name, onSlotsOf(it.watchers)) }, "scenario watcher") +
            buildReferences(setOf(ItemRefs.inlineIdOf(itemId)), chainHolders(state), "chain") +
            buildReferences(setOf(itemId), state.project.chains.value.map { Holder(it.id, it.name, onSlotsOf(it.watchers)) }, "chain watcher")

    /**
     * `slots` is an ordered list of reference strings, and Reference.indices are positions in it.
     */
    internal data class Holder(val id: String, val name: String, val slots: List<String>)

    /**
     * For scenarios, the slots are their flow steps.
     */
    private fun scenarioHolders(state: AppState) =
        state.project.scenarios.value.map { Holder(it.id, it.name, it.flowRefs) }

    /**
     * For chains, the slots are their sources, which mix inline unit ids, scenario ids and
     * prefixed chain ids.
     */
    private fun chainHolders(state: AppState) =
        state.project.chains.value.map { Holder(it.id, it.name, it.sources) }

    // ---- pure helpers ----

    /**
     * Everything reachable from [rootId] by following edges parent → child, including the root.
     * [edges] are (id, parentId) pairs.
     *
     * Iterative and cycle-safe.
     */
    internal fun collectReachable(edges: List<Pair<String, String?>>, rootId: String): Set<String> {
        // Maps each parentId to its children. Top-level folders group under the null key, which
        // the walk never looks up.
        val children = edges.groupBy({ it.second }, { it.first })
        val visited = mutableSetOf<String>()
        // Used as a stack via removeLast, so the walk is depth-first. Order does not matter
        // because the result is a set.
        val queue = ArrayDeque(listOf(rootId))
        while (queue.isNotEmpty()) {
            val id = queue.removeLast()
            // Skipping already visited ids is what makes cycles terminate. With a→b and b→a,
            // starting at a yields {a, b}.
            if (id in visited) continue
            visited += id
            queue.addAll(children[id].orEmpty())
        }
        // Always contains rootId, even when no edge mentions it.
        return visited
    }

    /**
     * Walk [holders] looking for [refs] in their slot lists.
     *
     * A holder is listed only if at least one of its slots matches.
     */
    internal fun buildReferences(refs: Set<String>, holders: List<Holder>, kind: String): List<Reference> =
        holders.mapNotNull { holder ->
            val indices = holder.slots.withIndex().filter { it.value in refs }.map { it.index }
            // Slots ["x", "y", "x"] with refs {"x"} give indices [0, 2]; a holder with no match is
            // dropped.
            if (indices.isEmpty()) null else Reference(kind, holder.id, holder.name, indices)
        }

    /**
     * Produces text such as "chain 'Nightly' (c1) ×2; scenario watcher 'Login' (s3)". The ×n
     * suffix appears only when a holder matched more than one slot.
     */
    internal fun describeReferences(dependents: List<Reference>): String =
        dependents.joinToString("; ") { ref ->
            "${ref.kind} '${ref.name}' (${ref.id})" +
                if (ref.indices.size > 1) " ×${ref.indices.size}" else ""
        }

    // ---- responses & schema ----

    private fun alreadyGone(name: String) = McpToolResult.error("'$name' is already gone.")

    /** Input schema with one required string [key] and an optional `force` flag. */
    private val buildObjectSchema: (String) -> String = { key ->
        "{\"type\":\"object\",\"properties\":{\"$key\":{\"type\":\"string\"},\"force\":{\"type\":\"boolean\"}},\"required\":[\"$key\"],\"additionalProperties\":false}"
    }
}
