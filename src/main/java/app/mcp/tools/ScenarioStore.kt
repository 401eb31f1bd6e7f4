package app.mcp.tools

import kotlinx.coroutines.flow.StateFlow

/**
 * The scenario side of the [ProjectStore], under the names the scenario tools and plugins use
 * (`scenarioStore`, `session`, `caseKeys`, `lists`): here [folders] are the scenario folders only.
 */
class ScenarioStore(private val store: ProjectStore) {
    val modules: StateFlow<List<ModuleEntry>> get() = store.modules
    val units: StateFlow<List<FileEntry>> get() = store.units
    val folders: StateFlow<List<FolderEntry>> get() = store.scenarioFolders
    val folderRepository: ScenarioFolderStore get() = store.scenarioFolderStore
    val scenarios: StateFlow<List<ScenarioDefinition>> get() = store.scenarios
    val chains: StateFlow<List<ChainDefinition>> get() = store.chains
    val tags: StateFlow<List<Tag>> get() = store.tagStore.tags

    /** The regression list. */
    val groups: StateFlow<List<RegressionItem>> get() = store.regression

    fun createScenario(name: String, moduleId: String?, folderId: String?): ScenarioDefinition =
        store.createScenario(name, moduleId, folderId)

    fun addUnitStep(scenarioId: String, unitId: String): Unit = store.appendUnit(scenarioId, unitId)

    fun addInlineStep(scenarioId: String, name: String, source: String): Unit =
        store.addInlineStep(scenarioId, name, source)

    fun setExternalKey(scenarioId: String, caseKey: String?): Unit = store.setCaseKey(scenarioId, caseKey)

    /** Sets scenario [scenarioId]'s case key (`caseKeys.update`). */
    fun update(scenarioId: String, caseKey: String?): Unit = store.setCaseKey(scenarioId, caseKey)

    fun setTags(scenarioId: String, tags: List<String>): Unit = store.setScenarioTags(scenarioId, tags)
}
