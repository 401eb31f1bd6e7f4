/*
 * Maps slash-separated paths onto module and folder ids in the app store, and folder ids back onto
 * paths. Each path is split into trimmed, non-blank segments and walked down from the module's
 * top-level folders by case-insensitive name. Depending on the method, a missing folder is either
 * created or ends the walk with null. A leading "units" or "scenarios" segment is treated as
 * virtual unless a top-level folder of that name exists. Empty-folder pruning climbs from the
 * given folders toward the root through a generic level-by-level collector.
 */
package app.mcp.tools

import ge.devtool.app.storage.AuditLog

object PathResolver {
    private const val VIRTUAL_ROOT_UNITS = "units"
    private const val VIRTUAL_ROOT_SCENARIOS = "scenarios"

    /**
     * Trims each segment and drops blanks, so " a//b/ " gives ["a", "b"] and a blank path gives an
     * empty list.
     */
    private fun splitPath(path: String): List<String> =
        path.split('/').map { it.trim() }.filter { it.isNotEmpty() }

    /**
     * Only a top-level folder of this module named "units" counts; a nested folder of that name
     * leaves the prefix to be stripped.
     */
    fun resolveUnitPath(state: AppState, moduleId: String, unitPath: String): String? {
        val inUnitsRoot = state.store.unitFolders.value.any {
            it.moduleId == moduleId && it.parentId == null && it.name.equals(VIRTUAL_ROOT_UNITS, ignoreCase = true)
        }
        return toModulePath(unitPath, inUnitsRoot)
    }

    /**
     * Module names match case-insensitively and the first hit wins; with create false, a miss
     * gives null.
     */
    fun findOrCreateModuleId(state: AppState, moduleName: String, create: Boolean): String? {
        val existing = state.store.modules.value
            .firstOrNull { it.name.equals(moduleName, ignoreCase = true) }
            ?.id
        if (existing != null || !create) return existing

        // The id is read back by name after creating, so null here means no module with that name
        // appeared in the list.
        state.store.createModule(moduleName)
        AuditLog.log("MCP", "create_module", details = "name=${moduleName}")

        return state.store.modules.value
            .firstOrNull { it.name.equals(moduleName, ignoreCase = true) }
            ?.id
    }

    // Strips a leading virtual "units" segment unless the module really has a root folder with that name.
    fun toModulePath(unitPath: String, inUnitsRoot: Boolean): String? {
        val parts = splitPath(unitPath)
        val modulePath = parts
            .let { if (!inUnitsRoot && it.firstOrNull()?.equals(VIRTUAL_ROOT_UNITS, ignoreCase = true) == true) it.drop(1) else it }
            .joinToString("/")
        return modulePath.ifEmpty { null }
    }

    /**
     * Walks from the module root one segment at a time, creating any missing folder under the
     * current parent; an empty path returns null.
     */
    fun resolveNodeId(state: AppState, moduleId: String, nodePath: String): String? {
        var parentId: String? = null
        for (segment in splitPath(nodePath)) {
            val folder = state.store.unitFolders.value.firstOrNull {
                it.moduleId == moduleId && it.parentId == parentId && it.name.equals(segment, ignoreCase = true)
            }
            val entry = folder ?: state.store.createUnitFolder(moduleId, segment, parentId)
            // Folders created for earlier segments are kept when a later creation fails.
            if (entry == null) return null
            parentId = entry.id
        }
        return parentId
    }

    /**
     * Same walk as resolveNodeId but over scenario folders, and the result of create is used
     * without a null check.
     */
    fun resolveScenarioFolderId(state: AppState, moduleId: String, scenarioPath: String): String? {
        var parentId: String? = null
        for (segment in splitPath(scenarioPath)) {
            val folder = state.store.scenarioFolders.value.firstOrNull {
                it.moduleId == moduleId && it.parentId == parentId && it.name.equals(segment, ignoreCase = true)
            }
            val entry = folder ?: state.store.scenarioFolderStore.create(segment, moduleId, parentId)
            parentId = entry.id
        }
        return parentId
    }

    fun toScenarioPath(state: AppState, moduleId: String, scenarioPath: String): String? {
        val parts = splitPath(scenarioPath)
        val inScenariosRoot = state.store.scenarioFolders.value.any {
            it.moduleId == moduleId && it.parentId == null && it.name.equals(VIRTUAL_ROOT_SCENARIOS, ignoreCase = true)
        }
        // Mirrors toModulePath for the "scenarios" prefix, with the top-level folder check done
        // inline.
        val sliced = if (!inScenariosRoot && parts.firstOrNull()?.equals(VIRTUAL_ROOT_SCENARIOS, ignoreCase = true) == true) {
            parts.drop(1)
        } else {
            parts
        }
        val modulePath = sliced.joinToString("/")
        return modulePath.ifEmpty { null }
    }

    /**
     * Creates nothing: the first segment with no matching child folder makes the whole result
     * null.
     */
    fun resolveScenarioFolderIdStrict(state: AppState, moduleId: String, scenarioPath: String): String? {
        var parentId: String? = null
        for (segment in splitPath(scenarioPath)) {
            val folder = state.store.scenarioFolders.value.firstOrNull {
                it.moduleId == moduleId && it.parentId == parentId && it.name.equals(segment, ignoreCase = true)
            } ?: return null
            parentId = folder.id
        }
        return parentId
    }

    fun buildScenarioPath(state: AppState, scenarioId: String?): String? {
        val byId = state.store.scenarioFolders.value.associateBy { it.id }
        // A null or unknown id gives an empty chain and so a null result.
        val start = scenarioId?.let { byId[it] }
        // Walks up the parent chain, capped at 64 levels.
        val segments = generateSequence(start) { current ->
            current.parentId?.let { byId[it] }
        }.take(64).map { it.name }.toList()
        // Names are gathered leaf first, so folder c under b under a becomes "a/b/c".
        return if (segments.isNotEmpty()) segments.reversed().joinToString("/") else null
    }

    /**
     * Returns the names of deleted folders, children before parents; a parent is checked again
     * after its child goes, so it is removed once it has become empty.
     */
    fun pruneEmptyUnitFolders(state: AppState, items: Set<String>): List<String> {
        return collectMatching(
            items,
            pairMapper = { id -> findFolderNameAndParent(state, id) },
            filterFirst = { id -> isEmptyFolder(state, id) },
            filterSecond = { id -> deleteFolder(state, id) },
        )
    }

    private fun findFolderNameAndParent(state: AppState, folderId: String): Pair<String, String?>? {
        val folder = state.store.unitFolders.value.firstOrNull { it.id == folderId }
        return folder?.let { it.name to it.parentId }
    }

    // True when no unit and no sub-folder refers to the given folder id.
    private fun isEmptyFolder(state: AppState, folderId: String): Boolean {
        val noUnits = state.store.units.value.none { it.folderId == folderId }
        val noSubfolders = state.store.unitFolders.value.none { it.parentId == folderId }
        return noUnits && noSubfolders
    }

    private fun deleteFolder(state: AppState, folderId: String): Boolean {
        return state.store.deleteUnitFolder(folderId)
    }

    // Processes the ids level by level, following each accepted id to its parent.
    fun collectMatching(
        items: Set<String>,
        pairMapper: (String) -> Pair<String, String?>?,
        filterFirst: (String) -> Boolean,
        filterSecond: (String) -> Boolean,
    ): List<String> {
        val collector = PathCollector(pairMapper, filterFirst, filterSecond)
        var queue = items.toList()
        // Each pass replaces the queue with the parents of the ids accepted in it, so the loop
        // ends once a pass accepts nothing or only reaches top-level folders.
        while (queue.isNotEmpty()) {
            queue = queue.mapNotNull { id -> collector.visit(id) }
        }
        return collector.collected
    }

    private class PathCollector(
        private val pairMapper: (String) -> Pair<String, String?>?,
        private val filterFirst: (String) -> Boolean,
        private val filterSecond: (String) -> Boolean,
    ) {
        /**
         * Shared across every visit, so it holds names from all levels in the order they were
         * accepted.
         */
        val collected: MutableList<String> = ArrayList()

        // Records the name of an accepted id and returns the id to visit next.
        fun visit(id: String): String? {
            val (candidate, nextId) = pairMapper(id) ?: return null
            // filterSecond runs only after filterFirst passes, so deletion is attempted only on
            // empty folders.
            if (filterFirst(id) && filterSecond(id)) {
                collected.add(candidate)
                return nextId
            }
            return null
        }
    }
}
