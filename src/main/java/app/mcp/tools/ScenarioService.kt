/*
 * Turns the session's modules, folders, units and scenarios into the catalog handed to plugins,
 * replacing module ids with module names. Scenario creation first runs validateRequest, which
 * returns the first failing rule as a message. Only when that is null does createScenario change
 * the session: it adds the steps in request order, then the case key and tags, and then writes an
 * audit entry. Both paths look modules up through PathResolver with create = false, so a request
 * never creates a module.
 */
package app.mcp.tools

import ge.devtool.app.model.CaseKeys
import ge.devtool.app.plugin.api.ProjectCatalog
import ge.devtool.app.plugin.api.ProjectModule
import ge.devtool.app.plugin.api.ProjectScenario
import ge.devtool.app.plugin.api.ProjectScenarioFolder
import ge.devtool.app.plugin.api.ProjectUnit
import ge.devtool.app.plugin.api.ScenarioRequest
import ge.devtool.app.plugin.api.ScenarioStepRequest
import ge.devtool.app.storage.AuditLog

/**
 * Builds the project catalog for plugins and creates scenarios from plugin
 * requests, reading and writing [AppState] directly.
 */
object ScenarioService {
    fun buildCatalog(state: AppState): ProjectCatalog {
        val modules = state.session.modules.value
        // Linear search over the modules; a null id or an id with no matching module gives a null
        // name.
        fun moduleName(id: String?) = modules.find { it.id == id }?.name
        val folders = state.session.folders.value
        return ProjectCatalog(
            modules = modules.map { ProjectModule(id = it.id, name = it.name) },
            folders = folders
                .map {
                ProjectScenarioFolder(
                    id = it.id,
                    path = folderPath(it, folders),
                    moduleName = moduleName(it.moduleId),
                )
            }
                .sortedWith(compareBy({ it.moduleName.orEmpty().lowercase() }, { it.path.lowercase() })),
            units = state.session.units.value.map {
                ProjectUnit(id = it.id, name = it.name, moduleName = moduleName(it.moduleId))
            },
            scenarios = state.session.scenarios.value.map {
                ProjectScenario(
                    id = it.id,
                    folderId = it.folderId,
                    moduleName = moduleName(it.moduleId),
                    tags = it.tags,
                )
            },
        )
    }

    /**
     * Validates the request and creates the scenario with its steps, case key
     * and tags. Succeeds with the new scenario's id; fails with a readable
     * message before anything has been changed.
     */
    fun createScenario(state: AppState, request: ScenarioRequest): Result<String> {
        validateRequest(state, request)?.let { return Result.failure(IllegalArgumentException(it)) }

        val trimmedName = request.name.trim()
        // This is only a lookup; validation has already rejected a module name that finds no id.
        val moduleId = PathResolver.findOrCreateModuleId(state, request.moduleName, create = false)
        val scenario = state.session.createScenario(trimmedName, moduleId, request.folderId)
        // Each step is added one at a time in the order of the list, using the scenario id just
        // created.
        request.steps.forEach { step ->
            when (step) {
                is ScenarioStepRequest.Unit -> state.session.addUnitStep(scenario.id, step.unitId)
                is ScenarioStepRequest.Inline -> state.session.addInlineStep(scenario.id, step.name, step.source)
            }
        }
        request.externalKey?.let { state.session.setExternalKey(scenario.id, it) }
        // An empty tag list skips the setTags call entirely.
        if (request.tags.isNotEmpty()) state.session.setTags(scenario.id, request.tags)
        AuditLog.log(
            "Plugin", "create_scenario",
            details = "scenarioId=${scenario.id} steps=${request.steps.size} case=${request.externalKey ?: "none"}",
        )
        return Result.success(scenario.id)
    }

    /**
     * Returns null when the request is valid. The checks run in order and only the first failing
     * one is reported, so an empty name together with an unknown module reports just the name.
     */
    fun validateRequest(state: AppState, request: ScenarioRequest): String? {
        val trimmedName = request.name.trim()
        val moduleId = PathResolver.findOrCreateModuleId(state, request.moduleName, create = false)
        val existingUnitIds = state.session.units.value.map { it.id }.toSet()
        val externalKey = request.externalKey
        return when {
            trimmedName.isEmpty() -> "The scenario needs a name."
            moduleId == null -> "No module named '${request.moduleName}'."
            request.steps.isEmpty() -> "The scenario needs at least one step."
            // Only unit steps are checked against existing units; inline steps carry their own
            // source.
            request.steps.any { it is ScenarioStepRequest.Unit && it.unitId !in existingUnitIds } ->
                "A unit it uses no longer exists."
            // CaseKeys.validate supplies the wording for an invalid key.
            externalKey != null && !CaseKeys.isValid(externalKey) ->
                CaseKeys.validate(externalKey)
            // A duplicate name only matters within the same module and folder; moduleId is known
            // to be non-null here because the earlier branch returned on null.
            NameMatcher.findByName(
                items = state.session.scenarios.value,
                moduleId = moduleId,
                folderId = request.folderId,
                value = trimmedName,
            ) != null -> "A scenario named '$trimmedName' already exists in that folder of ${request.moduleName}."
            else -> request.folderId?.let { validateFolder(state, it, moduleId, request.moduleName) }
        }
    }

    private fun validateFolder(state: AppState, folderId: String, moduleId: String, moduleName: String): String? {
        val folder = state.session.folders.value.find { it.id == folderId } ?: return "That folder no longer exists."
        // A folder from another module is rejected even though it exists.
        if (folder.moduleId != moduleId) return "That folder isn't in $moduleName."
        return null
    }

    // Slash-separated path from the root folder down; stops at a missing parent or a cycle.
    private fun folderPath(folder: FolderEntry, folders: List<FolderEntry>): String {
        // Names are collected from the leaf upward and then reversed: folder c under b under a
        // gives [c, b, a], which becomes "a/b/c".
        val names = mutableListOf(folder.name)
        var parentId = folder.parentId
        val seen = mutableSetOf(folder.id)
        // seen.add returns false for an id already visited, which ends the walk on a cycle.
        while (parentId != null && seen.add(parentId)) {
            val parent = folders.find { it.id == parentId } ?: break
            names += parent.name
            parentId = parent.parentId
        }
        return names.asReversed().joinToString("/")
    }
}
