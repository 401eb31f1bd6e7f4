package app.mcp.tools

import kotlinx.coroutines.flow.StateFlow

/**
 * The project store behind [AppState]: modules, unit packages and units (`.ds` files), scenario
 * folders, scenarios and chains, read from and written to the project folder. Callers reach it as
 * `store`, `project`, `catalog`, `scenarioStore` and other names.
 */
class ProjectStore(private val state: AppState) {

    // region units (modules, packages, units)

    /** The project's modules. */
    val modules: StateFlow<List<ModuleEntry>> get() = TODO("project store")

    fun modules(): StateFlow<List<ModuleEntry>> = modules

    /** The unit files (`.ds`); also read as `units`, `flows`, `project` and `workspace.files`. */
    val files: StateFlow<List<FileEntry>> get() = TODO("project store")

    val units: StateFlow<List<FileEntry>> get() = files

    val flows: StateFlow<List<FileEntry>> get() = files

    val project: StateFlow<List<FileEntry>> get() = files

    /** The units as list_flows and get_flow show them, with their module names. */
    fun flows(): StateFlow<List<Flow>> = TODO("project store")

    /** The unit packages (folders for units) of every module; also read as `packages`. */
    val unitFolders: StateFlow<List<FolderEntry>> get() = TODO("project store")

    val packages: StateFlow<List<FolderEntry>> get() = unitFolders

    /** Every folder entry, unit packages and scenario folders, each with its path; also `folderEntries`. */
    val folders: StateFlow<List<FolderEntry>> get() = TODO("project store")

    val folderEntries: StateFlow<List<FolderEntry>> get() = folders

    /** The unit files that pass [filter], e.g. `ThemeFile::isFlow`. */
    fun listFiles(filter: (FileEntry) -> Boolean): List<FileEntry> = files.value.filter(filter)

    /** The name of the module unit [id] is in, or null outside any module or for an unknown id. */
    fun moduleNameOf(id: String): String? {
        val moduleId = files.value.firstOrNull { it.id == id }?.module ?: return null
        return modules.value.firstOrNull { it.id == moduleId }?.name
    }

    /** Creates a module (its folder with an `assets` folder) named [name]. */
    fun createModule(name: String): ModuleEntry = TODO("project store")

    /** Creates unit package [name] under [parentId] (null: the module's top level); null when it can't be made. */
    fun createUnitFolder(moduleId: String, name: String, parentId: String?): FolderEntry? = TODO("project store")

    /** Deletes the (empty) unit package [id]; false when nothing was deleted. */
    fun deleteUnitFolder(id: String): Boolean = TODO("project store")

    /** Adds a new, empty file [name] of [fileType] in package [parentId] (null: outside any module). */
    fun addFile(name: String, fileType: AddedFileType, parentId: String?): Result<AddedFile> = TODO("project store")

    /** Writes unit [id]'s source. */
    fun saveFileSource(id: String, source: String): Result<Unit> = TODO("project store")

    /** Renames unit [id] to [name]; a null name keeps the current one. */
    fun updateNodeName(id: String, name: String?): Result<Unit> = TODO("project store")

    /** Creates unit [name] with [source] in module [moduleId] and package [folderId]. */
    fun createFlow(moduleId: String?, name: String, source: String, folderId: String?): FileEntry = TODO("project store")

    /** Writes unit [id]'s source and renames it; false when the name was refused (the source is still written). */
    fun updateFlow(id: String, name: String, source: String): Boolean = TODO("project store")

    /** Moves units [ids] into module [moduleId] and package [folderId], keeping their ids. */
    fun moveFiles(ids: List<String>, moduleId: String, folderId: String?): Unit = TODO("project store")

    /** Deletes units [ids] and detaches them from scenario steps, chain slots and watchers; null when already gone. */
    fun deleteUnits(ids: List<String>, label: String): Deletion? = TODO("project store")

    /** Deletes unit package [id] with its sub-folders and the units inside; null when already gone. */
    fun deleteFolder(id: String, label: String): Deletion? = TODO("project store")

    /** Moves scenarios [ids] into module [moduleId] and scenario folder [folderId], keeping their ids. */
    fun moveScenarios(ids: List<String>, moduleId: String, folderId: String?): Unit = TODO("project store")

    /** Moves chains [ids] into module [moduleId], keeping their ids. */
    fun moveChains(ids: List<String>, moduleId: String): Unit = TODO("project store")

    /** Deletes scenario [id] and detaches it from chain slots; null when already gone. */
    fun deleteScenario(id: String, label: String): Deletion? = TODO("project store")

    /** Deletes chain [id] and detaches it from other chains' slots; null when already gone. */
    fun deleteChain(id: String, label: String): Deletion? = TODO("project store")
    // endregion

    // region scenarios (scenario folders, scenarios, chains, tags, suites, presets, regression)

    /** The scenarios; also `scenarios()`. */
    val scenarios: StateFlow<List<ScenarioDefinition>> get() = TODO("project store")

    fun scenarios(): StateFlow<List<ScenarioDefinition>> = scenarios

    /** The chains; also `savedChains()`. */
    val chains: StateFlow<List<ChainDefinition>> get() = TODO("project store")

    fun savedChains(): StateFlow<List<ChainDefinition>> = chains

    /** The unit files, as `chains().files()` reads them. */
    fun files(): StateFlow<List<FileEntry>> = files

    /** The scenario side of this store under the scenario tools' names (`scenarioStore`, `session`, ...). */
    val scenarioView: ScenarioStore by lazy { ScenarioStore(this) }

    /** The scenario folders of every module. */
    val scenarioFolderStore: ScenarioFolderStore by lazy { ScenarioFolderStore(state) }

    val scenarioFolders: StateFlow<List<FolderEntry>> get() = scenarioFolderStore.folders

    /** Creates an empty scenario [name] in module [moduleId] and scenario folder [folderId]. */
    fun createScenario(name: String, moduleId: String?, folderId: String?): ScenarioDefinition = TODO("project store")

    /** Whether scenario [id] may take [name]: no other scenario in its folder has it. */
    fun canRenameScenario(id: String, name: String): Boolean = TODO("project store")

    /** Appends unit [unitId] as the last step of scenario [scenarioId]. */
    fun appendUnit(scenarioId: String, unitId: String): Unit = TODO("project store")

    /** Appends an inline step ("inline::…") with flow [source], labelled [name]. */
    fun addInlineStep(scenarioId: String, name: String, source: String): Unit = TODO("project store")

    /** Removes the step at [index] of scenario [scenarioId]. */
    fun removeUnit(scenarioId: String, index: Int): Unit = TODO("project store")

    /** Moves the step at [from] to [to] (removed at [from], inserted at [to]), keeping its settings. */
    fun moveUnit(scenarioId: String, from: Int, to: Int): Unit = TODO("project store")

    /** Links scenario [scenarioId] to test case [caseKey] (null unlinks). */
    fun setCaseKey(scenarioId: String, caseKey: String?): Unit = TODO("project store")

    /** Sets scenario [id]'s tags (stored form). */
    fun setScenarioTags(id: String, tags: List<String>): Unit = TODO("project store")

    fun setChainTags(id: String, tags: List<String>): Unit = TODO("project store")

    /** Replaces the watchers of scenario or chain [entity] (`watcherRegistry.setWatchers`). */
    fun setWatchers(entity: EntityRef, watchers: List<WatcherEntry>): Unit = TODO("project store")

    /** Creates an empty chain [name] in module [moduleId]. */
    fun createChain(name: String, moduleId: String?): ChainDefinition = TODO("project store")

    /** Renames chain [id]; false when another chain in its module has [name]. */
    fun renameChain(id: String, name: String): Boolean = TODO("project store")

    fun addScenarioSlot(chainId: String, scenarioId: String): Unit = addSlot(chainId, scenarioId)

    fun addFlowSlot(chainId: String, flowId: String): Unit = addSlot(chainId, ItemRefs.inlineIdOf(flowId))

    fun addChainSlot(chainId: String, childChainId: String): Unit = addSlot(chainId, ItemRefs.CHAIN_PREFIX + childChainId)

    /** Appends slot [ref] (in its string form, see [ItemRefs]) to chain [chainId]. */
    private fun addSlot(chainId: String, ref: String): Unit = TODO("project store")

    fun removeSlot(chainId: String, index: Int): Unit = TODO("project store")

    /** Moves the slot at [from] to [to] (removed at [from], inserted at [to]), keeping its settings. */
    fun moveSlot(chainId: String, from: Int, to: Int): Unit = TODO("project store")

    /** The project's tag list. */
    val tagStore: TagStore by lazy { TagStore(state) }

    /** The suites; also `suites`, `suitePlan`. */
    val suiteStore: SuiteStore by lazy { SuiteStore(state) }

    /** The run presets; also `presetStore`, `presetLists`. */
    val runPresetStore: RunPresetStore by lazy { RunPresetStore(state) }

    /** The regression list (regression.json). */
    val regression: StateFlow<List<RegressionItem>> get() = TODO("project store")

    fun clearRegression(): Unit = TODO("project store")

    /** Appends scenario or chain [id] to the regression list. */
    fun addRegression(kind: ChainItemKind, id: String): Unit = TODO("project store")
    // endregion
}
