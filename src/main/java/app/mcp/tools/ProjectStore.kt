package app.mcp.tools

import ge.devtool.app.storage.AppLogger
import java.io.File
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * The project store behind [AppState]: modules, unit packages and units (`.ds` files), scenario
 * folders, scenarios and chains, read from and written to the project folder. Callers reach it as
 * `store`, `project`, `catalog`, `scenarioStore` and other names.
 *
 * On disk a module is a folder holding `assets/`, its units under `units/` (packages are the
 * folders there), its scenarios under `scenarios/` (scenario folders are the folders there) and its
 * chains under `chains/`; items outside any module sit in `units/`, `scenarios/` and `chains/` of
 * the project folder. Scenarios and chains are JSON files holding their id; `index.json` maps every
 * id to its path, so a move or rename keeps it. Each change is written before the call returns.
 */
class ProjectStore(private val state: AppState) {
    private val dir: File = state.requireProjectDir()
    private val lock = Any()
    private val moduleList = MutableStateFlow(emptyList<ModuleEntry>())
    private val fileList = MutableStateFlow(emptyList<FileEntry>())
    private val flowList = MutableStateFlow(emptyList<Flow>())
    private val unitFolderList = MutableStateFlow(emptyList<FolderEntry>())
    internal val scenarioFolderList = MutableStateFlow(emptyList<FolderEntry>())
    private val folderList = MutableStateFlow(emptyList<FolderEntry>())
    private val scenarioList = MutableStateFlow(emptyList<ScenarioDefinition>())
    private val chainList = MutableStateFlow(emptyList<ChainDefinition>())
    private val regressionList = MutableStateFlow(emptyList<RegressionItem>())

    /** Modules and packages made since the last file was added: what [addFile] reports as created. */
    private val fresh = mutableSetOf<String>()

    /** What the last save left on disk: file path to text, and the folders it keeps (relative paths). */
    private var written = mapOf<String, String>()
    private var keptDirs = setOf<String>()

    /** When the last save ended; a file it wrote that changed later (say by git) is read again before the next change. */
    private var savedAt = 0L

    /** The ids and paths of the last load or save; [load] goes by them while `index.json` can't be read (say in a git conflict). */
    private var index = Index()

    /** Index entries of units whose file is missing (say removed outside the program), kept until the unit is deleted here. */
    private var lost = mapOf<String, String>()

    init {
        synchronized(lock) {
            load()
            save()
        }
    }

    // region units (modules, packages, units)

    /** The project's modules. */
    val modules: StateFlow<List<ModuleEntry>> get() = moduleList

    fun modules(): StateFlow<List<ModuleEntry>> = modules

    /** The unit files (`.ds`); also read as `units`, `flows`, `project` and `workspace.files`. */
    val files: StateFlow<List<FileEntry>> get() = fileList

    val units: StateFlow<List<FileEntry>> get() = files

    val flows: StateFlow<List<FileEntry>> get() = files

    val project: StateFlow<List<FileEntry>> get() = files

    /** The units as list_flows and get_flow show them, with their module names. */
    fun flows(): StateFlow<List<Flow>> = flowList

    /** The unit packages (folders for units) of every module; also read as `packages`. */
    val unitFolders: StateFlow<List<FolderEntry>> get() = unitFolderList

    val packages: StateFlow<List<FolderEntry>> get() = unitFolders

    /** Every folder entry, unit packages and scenario folders, each with its path; also `folderEntries`. */
    val folders: StateFlow<List<FolderEntry>> get() = folderList

    val folderEntries: StateFlow<List<FolderEntry>> get() = folders

    /** The unit files that pass [filter], e.g. `FileKinds::isFlow`. */
    fun listFiles(filter: (FileEntry) -> Boolean): List<FileEntry> = files.value.filter(filter)

    /** The name of the module unit [id] is in, or null outside any module or for an unknown id. */
    fun moduleNameOf(id: String): String? {
        val moduleId = files.value.firstOrNull { it.id == id }?.module ?: return null
        return modules.value.firstOrNull { it.id == moduleId }?.name
    }

    /** Creates a module (its folder with an `assets` folder) named [name]; an existing one is returned as is. */
    fun createModule(name: String): ModuleEntry = change(keepFresh = true) {
        moduleList.value.firstOrNull { NameMatcher.matches(it.name, name) } ?: run {
            var folder = safeName(name)
            var n = 1
            while (folder.lowercase() in RESERVED || moduleList.value.any { it.folder.equals(folder, true) } ||
                File(dir, folder).exists() && !File(dir, "$folder/assets").isDirectory
            ) folder = safeName(name) + "-" + ++n
            ModuleEntry(newId(), folder, folder).also { moduleList.value += it; fresh += it.id }
        }
    }

    /** Creates unit package [name] under [parentId] (null: the module's top level); null when it can't be made. */
    fun createUnitFolder(moduleId: String, name: String, parentId: String?): FolderEntry? = change(keepFresh = true) {
        addFolder(unitFolderList, moduleId, name, parentId)?.also { fresh += it.id }
    }

    /** Deletes the (empty) unit package [id]; false when nothing was deleted. */
    fun deleteUnitFolder(id: String): Boolean = change {
        val empty = fileList.value.none { it.folder == id } && unitFolderList.value.none { it.parentId == id }
        val deleted = empty && unitFolderList.value.any { it.id == id }
        if (deleted) unitFolderList.value = unitFolderList.value.filter { it.id != id }
        deleted
    }

    /**
     * Adds a new, empty file [name] of [fileType] in package [parentId] (a module's id: its top
     * level; null: outside any module). Fails when that folder already has a unit of that name.
     */
    fun addFile(name: String, fileType: AddedFileType, parentId: String?): Result<AddedFile> = change {
        val folder = unitFolderList.value.firstOrNull { it.id == parentId }
        val moduleId = folder?.moduleId ?: parentId?.takeIf { id -> moduleList.value.any { it.id == id } }
        val fileName = safeName(name)
        when {
            parentId != null && moduleId == null -> Result.failure(IllegalArgumentException("No package or module '$parentId'."))
            name.isBlank() -> Result.failure(IllegalArgumentException("A unit needs a name."))
            else -> FlowLookup.findFlow(fileList.value, moduleId, folder?.id, fileName)?.let {
                Result.failure(IllegalArgumentException("A flow named '${it.name}' already exists in that folder (flowId ${it.id}). Pick another name, or use update_flow."))
            } ?: run {
                val entry = FileEntry(newId(), fileName, "", "", moduleId, folder?.id)
                fileList.value += entry
                val chain = generateSequence(folder) { f -> unitFolderList.value.firstOrNull { it.id == f.parentId } }.toList().asReversed()
                Result.success(AddedFile(entry.id, fileName, moduleId in fresh, chain.filter { it.id in fresh }.map { it.name }))
            }
        }
    }

    /** Writes unit [id]'s source. */
    fun saveFileSource(id: String, source: String): Result<Unit> = change {
        if (fileList.value.none { it.id == id }) Result.failure(IllegalArgumentException("No unit with id '$id'."))
        else Result.success(editFiles(setOf(id)) { it.copy(source = source) })
    }

    /** Renames unit [id] to [name]; a null name keeps the current one. Fails on a blank or taken name. */
    fun updateNodeName(id: String, name: String?): Result<Unit> = change {
        val unit = fileList.value.firstOrNull { it.id == id }
        val newName = name?.let(::safeName)
        when {
            unit == null -> Result.failure(IllegalArgumentException("No unit with id '$id'."))
            name == null -> Result.success(Unit)
            name.isBlank() -> Result.failure(IllegalArgumentException("A unit needs a name."))
            FlowLookup.findFlow(fileList.value, unit.module, unit.folder, newName!!, id) != null ->
                Result.failure(IllegalArgumentException("Another unit in this folder has this name."))
            else -> Result.success(editFiles(setOf(id)) { it.copy(name = newName) })
        }
    }

    /** Creates unit [name] with [source] in module [moduleId] and package [folderId]. */
    fun createFlow(moduleId: String?, name: String, source: String, folderId: String?): FileEntry {
        val added = addFile(name, AddedFileType.FLOW, folderId ?: moduleId).getOrThrow()
        saveFileSource(added.id, source).getOrThrow()
        return files.value.first { it.id == added.id }
    }

    /** Writes unit [id]'s source and renames it; false when the name was refused (the source is still written). */
    fun updateFlow(id: String, name: String, source: String): Boolean {
        saveFileSource(id, source).getOrThrow()
        return updateNodeName(id, name).isSuccess
    }

    /** Moves units [ids] into module [moduleId] and package [folderId], keeping their ids. */
    fun moveFiles(ids: List<String>, moduleId: String, folderId: String?): Unit = change {
        editFiles(ids.toSet()) { it.copy(module = moduleId, folder = folderId) }
    }

    /** Deletes units [ids] and detaches them from scenario steps, chain slots and watchers; null when already gone. */
    fun deleteUnits(ids: List<String>, label: String): Deletion? = change {
        val gone = fileList.value.filter { it.id in ids }.map { it.id }
        if (gone.isEmpty()) null else Deletion(label, gone).also { removeUnits(gone.toSet()) }
    }

    /** Deletes unit package [id] with its sub-folders and the units inside; null when already gone. */
    fun deleteFolder(id: String, label: String): Deletion? = change {
        if (unitFolderList.value.none { it.id == id }) return@change null
        val tree = DeleteTools.collectReachable(unitFolderList.value.map { it.id to it.parentId }, id)
        val units = fileList.value.filter { it.folder in tree }.map { it.id }
        val root = unitFolderList.value.first { it.id == id }.let { "${moduleFolder(it.moduleId)}/units/${it.path}/" }
        lost = lost.filterValues { !it.startsWith(root) }
        unitFolderList.value = unitFolderList.value.filter { it.id !in tree }
        removeUnits(units.toSet())
        Deletion(label, tree.toList() + units)
    }

    /** Moves scenarios [ids] into module [moduleId] and scenario folder [folderId], keeping their ids. */
    fun moveScenarios(ids: List<String>, moduleId: String, folderId: String?): Unit = change {
        scenarioList.value = scenarioList.value.map { if (it.id in ids) it.copy(module = moduleId, folder = folderId) else it }
    }

    /** Moves chains [ids] into module [moduleId], keeping their ids. */
    fun moveChains(ids: List<String>, moduleId: String): Unit = change {
        chainList.value = chainList.value.map { if (it.id in ids) it.copy(module = moduleId) else it }
    }

    /** Deletes scenario [id] and detaches it from chain slots and the regression list; null when already gone. */
    fun deleteScenario(id: String, label: String): Deletion? = change {
        if (scenarioList.value.none { it.id == id }) return@change null
        scenarioList.value = scenarioList.value.filter { it.id != id }
        dropRefs(id, RegressionItem(RefKind.SCENARIO, id))
        Deletion(label, listOf(id))
    }

    /** Deletes chain [id] and detaches it from other chains' slots and the regression list; null when already gone. */
    fun deleteChain(id: String, label: String): Deletion? = change {
        if (chainList.value.none { it.id == id }) return@change null
        chainList.value = chainList.value.filter { it.id != id }
        dropRefs(ItemRefs.CHAIN_PREFIX + id, RegressionItem(RefKind.CHAIN, id))
        Deletion(label, listOf(id))
    }
    // endregion

    // region scenarios (scenario folders, scenarios, chains, tags, suites, presets, regression)

    /** The scenarios; also `scenarios()`. */
    val scenarios: StateFlow<List<ScenarioDefinition>> get() = scenarioList

    fun scenarios(): StateFlow<List<ScenarioDefinition>> = scenarios

    /** The chains; also `savedChains()`. */
    val chains: StateFlow<List<ChainDefinition>> get() = chainList

    fun savedChains(): StateFlow<List<ChainDefinition>> = chains

    /** The unit files, as `chains().files()` reads them. */
    fun files(): StateFlow<List<FileEntry>> = files

    /** The scenario side of this store under the scenario tools' names (`scenarioStore`, `session`, ...). */
    val scenarioView: ScenarioStore by lazy { ScenarioStore(this) }

    /** The scenario folders of every module. */
    val scenarioFolderStore: ScenarioFolderStore by lazy { ScenarioFolderStore(state) }

    val scenarioFolders: StateFlow<List<FolderEntry>> get() = scenarioFolderStore.folders

    /** Creates an empty scenario [name] in module [moduleId] and scenario folder [folderId]. */
    fun createScenario(name: String, moduleId: String?, folderId: String?): ScenarioDefinition = change {
        ScenarioDefinition(newId(), name.trim(), moduleId, folderId).also { scenarioList.value += it }
    }

    /** Whether scenario [id] may take [name]: no other scenario in its folder has it. */
    fun canRenameScenario(id: String, name: String): Boolean {
        val scenario = scenarios.value.firstOrNull { it.id == id } ?: return false
        return name.isNotBlank() && NameMatcher.findScenarioByName(scenarios.value, scenario.module, scenario.folder, name, id) == null
    }

    /** Renames scenario [id]; false when [canRenameScenario] refuses [name]. */
    fun renameScenario(id: String, name: String): Boolean = change {
        canRenameScenario(id, name).also { if (it) editScenario(id) { s -> s.copy(name = name.trim()) } }
    }

    /** Appends unit [unitId] as the last step of scenario [scenarioId]. */
    fun appendUnit(scenarioId: String, unitId: String): Unit = change {
        editScenario(scenarioId) { it.copy(flowIds = it.flowIds + unitId) }
    }

    /** Appends an inline step ("inline::…") with flow [source], labelled [name]. */
    fun addInlineStep(scenarioId: String, name: String, source: String): Unit = change {
        val ref = ItemRefs.INLINE_PREFIX + newId()
        editScenario(scenarioId) { it.copy(flowIds = it.flowIds + ref, inlines = it.inlines + (ref to InlineStep(name, source))) }
    }

    /** Removes the step at [index] of scenario [scenarioId]. */
    fun removeUnit(scenarioId: String, index: Int): Unit = change {
        editScenario(scenarioId) { s ->
            val steps = s.flowIds.filterIndexed { i, _ -> i != index }
            s.copy(flowIds = steps, inlines = s.inlines.filterKeys { it in steps })
        }
    }

    /** Moves the step at [from] to [to] (removed at [from], inserted at [to]), keeping its settings. */
    fun moveUnit(scenarioId: String, from: Int, to: Int): Unit = change {
        editScenario(scenarioId) { it.copy(flowIds = moved(it.flowIds, from, to)) }
    }

    /** Links scenario [scenarioId] to test case [caseKey] (null unlinks). */
    fun setCaseKey(scenarioId: String, caseKey: String?): Unit = change {
        editScenario(scenarioId) { it.copy(caseKey = caseKey?.trim()?.ifEmpty { null }) }
    }

    /** Sets scenario [id]'s tags, stored normalized (see [TagFilter]). */
    fun setScenarioTags(id: String, tags: List<String>): Unit = change {
        editScenario(id) { it.copy(tags = tags.fold(emptyList(), TagFilter::append)) }
    }

    fun setChainTags(id: String, tags: List<String>): Unit = change {
        editChain(id) { it.copy(tags = tags.fold(emptyList(), TagFilter::append)) }
    }

    /** Replaces the watchers of scenario or chain [entity] (`watcherRegistry.setWatchers`). */
    fun setWatchers(entity: EntityRef, watchers: List<WatcherEntry>): Unit = change {
        if (entity.kind == RefKind.SCENARIO) editScenario(entity.id) { it.copy(watchers = watchers) }
        else editChain(entity.id) { it.copy(watchers = watchers) }
    }

    /** Creates an empty chain [name] in module [moduleId]. */
    fun createChain(name: String, moduleId: String?): ChainDefinition = change {
        ChainDefinition(newId(), name.trim(), moduleId).also { chainList.value += it }
    }

    /** Renames chain [id]; false when the name is blank or another chain in its module has [name]. */
    fun renameChain(id: String, name: String): Boolean = change {
        val chain = chainList.value.firstOrNull { it.id == id }
        val free = chain != null && name.isNotBlank() &&
            chainList.value.none { it.id != id && it.module == chain.module && NameMatcher.matches(it.name, name) }
        free.also { if (it) editChain(id) { c -> c.copy(name = name.trim()) } }
    }

    fun addScenarioSlot(chainId: String, scenarioId: String): Unit = addSlot(chainId, scenarioId)

    fun addFlowSlot(chainId: String, flowId: String): Unit = addSlot(chainId, ItemRefs.inlineIdOf(flowId))

    fun addChainSlot(chainId: String, childChainId: String): Unit = addSlot(chainId, ItemRefs.CHAIN_PREFIX + childChainId)

    /** Appends slot [ref] (in its string form, see [ItemRefs]) to chain [chainId]. */
    private fun addSlot(chainId: String, ref: String): Unit = change {
        editChain(chainId) { it.copy(slots = it.slots + ref) }
    }

    fun removeSlot(chainId: String, index: Int): Unit = change {
        editChain(chainId) { c ->
            val slots = c.slots.filterIndexed { i, _ -> i != index }
            c.copy(slots = slots, inlines = c.inlines.filterKeys { it in slots })
        }
    }

    /** Moves the slot at [from] to [to] (removed at [from], inserted at [to]), keeping its settings. */
    fun moveSlot(chainId: String, from: Int, to: Int): Unit = change {
        editChain(chainId) { it.copy(slots = moved(it.slots, from, to)) }
    }

    /** The project's tag list. */
    val tagStore: TagStore by lazy { TagStore(state) }

    /** The suites; also `suites`, `suitePlan`. */
    val suiteStore: SuiteStore by lazy { SuiteStore(state) }

    /** The run presets; also `presetStore`, `presetLists`. */
    val runPresetStore: RunPresetStore by lazy { RunPresetStore(state) }

    /** The regression list (regression.json). */
    val regression: StateFlow<List<RegressionItem>> get() = regressionList

    fun clearRegression(): Unit = change { regressionList.value = emptyList() }

    /** Appends scenario or chain [id] to the regression list. */
    fun addRegression(kind: RefKind, id: String): Unit = change {
        regressionList.value += RegressionItem(kind, id)
    }

    /** Takes each of [tags] (stored form) off every scenario and chain. */
    internal fun stripTags(tags: Set<String>): Unit = change {
        scenarioList.value = scenarioList.value.map { s -> s.copy(tags = s.tags.filter { TagFilter.normalize(it) !in tags }) }
        chainList.value = chainList.value.map { c -> c.copy(tags = c.tags.filter { TagFilter.normalize(it) !in tags }) }
    }
    // endregion

    // region editing and disk

    /**
     * Runs [block] under the store's lock, on the folder as it is now, then writes what changed. Modules and packages
     * made count as fresh for the next [addFile] only while [keepFresh] calls follow each other.
     */
    internal fun <T> change(keepFresh: Boolean = false, block: () -> T): T = synchronized(lock) {
        if (written.keys.any { File(dir, it).lastModified().let { time -> time == 0L || time > savedAt } }) load()
        block().also {
            if (!keepFresh) fresh.clear()
            save()
        }
    }

    /** Reads the project folder again, after git changed the files in it. */
    fun reload(): Unit = synchronized(lock) {
        load()
        save()
    }

    /** An id no module, folder, unit, scenario or chain has. */
    internal fun newId(): String {
        val taken = moduleList.value.map { it.id } + unitFolderList.value.map { it.id } + scenarioFolderList.value.map { it.id } +
            fileList.value.map { it.id } + scenarioList.value.map { it.id } + chainList.value.map { it.id }
        return generateSequence { UUID.randomUUID().toString().take(8) }.first { it !in taken }
    }

    /**
     * Adds folder [name] under [parentId] of module [moduleId] to [list], or gives the sibling of
     * that name; null for an unknown module or parent, or a blank name.
     */
    internal fun addFolder(list: MutableStateFlow<List<FolderEntry>>, moduleId: String, name: String, parentId: String?): FolderEntry? {
        if (name.isBlank() || moduleList.value.none { it.id == moduleId }) return null
        if (parentId != null && list.value.none { it.id == parentId && it.moduleId == moduleId }) return null
        val folderName = safeName(name)
        return list.value.firstOrNull { it.moduleId == moduleId && it.parentId == parentId && NameMatcher.matches(it.name, folderName) }
            ?: FolderEntry(newId(), folderName, moduleId, parentId, 0, "").also { list.value += it }
    }

    private fun editFiles(ids: Set<String>, edit: (FileEntry) -> FileEntry) {
        fileList.value = fileList.value.map { if (it.id in ids) edit(it) else it }
    }

    private fun editScenario(id: String, edit: (ScenarioDefinition) -> ScenarioDefinition) {
        scenarioList.value = scenarioList.value.map { if (it.id == id) edit(it) else it }
    }

    private fun editChain(id: String, edit: (ChainDefinition) -> ChainDefinition) {
        chainList.value = chainList.value.map { if (it.id == id) edit(it) else it }
    }

    private fun moved(list: List<String>, from: Int, to: Int): List<String> =
        if (from !in list.indices || to !in list.indices) list
        else list.toMutableList().apply { add(to, removeAt(from)) }

    /** Removes units [ids] and takes them out of scenario steps, chain slots and watchers. */
    private fun removeUnits(ids: Set<String>) {
        fileList.value = fileList.value.filter { it.id !in ids }
        val slots = ids.map(ItemRefs::inlineIdOf).toSet()
        scenarioList.value = scenarioList.value.map { s ->
            s.copy(flowIds = s.flowIds.filter { it !in ids }, watchers = s.watchers.filter { it.unitId !in ids })
        }
        chainList.value = chainList.value.map { c ->
            c.copy(slots = c.slots.filter { it !in slots }, watchers = c.watchers.filter { it.unitId !in ids })
        }
    }

    /** Takes chain slot [slot] out of every chain and [item] out of the regression list. */
    private fun dropRefs(slot: String, item: RegressionItem) {
        chainList.value = chainList.value.map { c -> c.copy(slots = c.slots.filter { it != slot }) }
        regressionList.value = regressionList.value.filter { it != item }
    }

    private fun moduleFolder(id: String?): String? = moduleList.value.firstOrNull { it.id == id }?.folder

    /** Reads the project folder; ids come from the files and [INDEX], new ones for items it lacks. */
    private fun load() {
        val read = mutableMapOf<String, String>()
        fun <T> decode(path: String, text: String, serializer: KSerializer<T>): T? =
            runCatching { ProjectJson.json.decodeFromString(serializer, text) }
                .onFailure { read.remove(path); AppLogger.w("ProjectStore", "Skipped unreadable $path", it) }.getOrNull()
        val index = File(dir, INDEX).takeIf { it.isFile }?.readText()
            ?.let { text -> read[INDEX] = text; decode(INDEX, text, Index.serializer()) } ?: this.index
        val known = listOf(index.modules, index.folders, index.units, index.scenarios, index.chains)
            .flatMap { it.entries }.associate { (id, path) -> path to id }
        val used = mutableSetOf<String>()
        fun idFor(path: String, inFile: String? = null): String =
            listOfNotNull(inFile, known[path]).firstOrNull { it.isNotBlank() && used.add(it) }
                ?: generateSequence { UUID.randomUUID().toString().take(8) }.first { used.add(it) }
        val modules = dir.listFiles { f -> f.isDirectory && (File(f, "assets").isDirectory || f.name in index.modules.values) }.orEmpty()
            .sortedBy { it.name.lowercase() }.map { ModuleEntry(idFor(it.name), it.name, it.name) }
        val units = mutableListOf<FileEntry>()
        val unitFolders = mutableListOf<FolderEntry>()
        val scenarioFolders = mutableListOf<FolderEntry>()
        val scenarios = mutableListOf<ScenarioDefinition>()
        val chains = mutableListOf<ChainDefinition>()

        /** Walks folder [base]: sub-folders into [folders] (none: not walked), [ext] files to [onFile]. */
        fun walk(base: String, moduleId: String?, parentId: String?, ext: String, folders: MutableList<FolderEntry>?, onFile: (String, String, String?) -> Unit) {
            for (f in File(dir, base).listFiles().orEmpty().sortedBy { it.name.lowercase() }) {
                val path = "$base/${f.name}"
                if (f.isDirectory && folders != null && !f.name.startsWith(".")) {
                    val id = idFor(path)
                    folders += FolderEntry(id, f.name, moduleId, parentId, 0, "")
                    walk(path, moduleId, id, ext, folders, onFile)
                } else if (f.isFile && f.name.endsWith(ext)) {
                    runCatching { f.readText() }.onSuccess { read[path] = it; onFile(path, it, parentId) }
                }
            }
        }

        for ((module, base) in modules.map { it.id to "${it.folder}/" } + (null to "")) {
            walk("${base}units", module, null, ".ds", unitFolders.takeIf { module != null }) { path, text, folder ->
                units += FileEntry(idFor(path), path.substringAfterLast('/').removeSuffix(".ds"), path, text, module, folder)
            }
            walk("${base}scenarios", module, null, ".json", scenarioFolders.takeIf { module != null }) { path, text, folder ->
                decode(path, text, ScenarioDefinition.serializer())
                    ?.let { scenarios += it.copy(id = idFor(path, it.id), module = module, folder = folder) }
            }
            walk("${base}chains", module, null, ".json", null) { path, text, _ ->
                decode(path, text, ChainDefinition.serializer())?.let { chains += it.copy(id = idFor(path, it.id), module = module) }
            }
        }
        lost = index.units.filter { (id, path) -> id !in used && !File(dir, path).isFile }
        moduleList.value = modules
        fileList.value = units
        unitFolderList.value = withPaths(unitFolders)
        scenarioFolderList.value = withPaths(scenarioFolders)
        scenarioList.value = scenarios
        chainList.value = chains
        File(dir, REGRESSION).takeIf { it.isFile }?.readText()?.let { text ->
            read[REGRESSION] = text
            regressionList.value = decode(REGRESSION, text, ListSerializer(RegressionItem.serializer())).orEmpty()
        }
        written = read
    }

    /** Brings paths up to date and writes every changed file, deleting the ones no item has any more. */
    private fun save() {
        unitFolderList.value = withPaths(unitFolderList.value)
        scenarioFolderList.value = withPaths(scenarioFolderList.value)
        folderList.value = unitFolderList.value + scenarioFolderList.value
        val folderDirs = unitFolderList.value.associate { it.id to "${moduleFolder(it.moduleId)}/units/${it.path}" } +
            scenarioFolderList.value.associate { it.id to "${moduleFolder(it.moduleId)}/scenarios/${it.path}" }
        fun base(moduleId: String?, folderId: String?, kind: String) =
            folderId?.let(folderDirs::get) ?: moduleFolder(moduleId)?.let { "$it/$kind" } ?: kind
        val wanted = LinkedHashMap<String, String>()
        fun unique(base: String, name: String, ext: String, id: String) =
            "$base/$name$ext".takeIf { it !in wanted } ?: "$base/$name-$id$ext"
        fileList.value = fileList.value.map { it.copy(path = unique(base(it.module, it.folder, "units"), it.name, ".ds", it.id)) }
        fileList.value.forEach { wanted[it.path] = it.source }
        index = Index(
            modules = moduleList.value.associate { it.id to it.folder },
            folders = folderDirs,
            units = lost + fileList.value.associate { it.id to it.path },
            scenarios = scenarioList.value.associate { s ->
                val path = unique(base(s.module, s.folder, "scenarios"), safeName(s.name), ".json", s.id)
                wanted[path] = ProjectJson.encode(ScenarioDefinition.serializer(), s.copy(module = null, folder = null))
                s.id to path
            },
            chains = chainList.value.associate { c ->
                val path = unique(base(c.module, null, "chains"), safeName(c.name), ".json", c.id)
                wanted[path] = ProjectJson.encode(ChainDefinition.serializer(), c.copy(module = null))
                c.id to path
            },
        )
        if (regressionList.value.isNotEmpty() || REGRESSION in written) {
            wanted[REGRESSION] = ProjectJson.encode(ListSerializer(RegressionItem.serializer()), regressionList.value)
        }
        if (INDEX in written || !File(dir, INDEX).isFile && index != Index()) wanted[INDEX] = ProjectJson.encode(Index.serializer(), index.sorted())
        val dirs = folderDirs.values.toSet() + moduleList.value.map { "${it.folder}/assets" }
        (written.keys - wanted.keys).forEach { File(dir, it).delete() }
        wanted.forEach { (path, text) -> if (written[path] != text) File(dir, path).apply { parentFile.mkdirs() }.writeText(text) }
        dirs.forEach { File(dir, it).mkdirs() }
        (keptDirs - dirs).sortedByDescending { it.length }.forEach { File(dir, it).delete() }
        written = wanted
        keptDirs = dirs
        savedAt = System.currentTimeMillis()
        flowList.value = fileList.value.map { Flow(it.id, it.name, it.module, moduleList.value.firstOrNull { m -> m.id == it.module }?.name, it.source) }
    }

    /** [folders] with each one's slash [FolderEntry.path] in its module and its [FolderEntry.order] among its siblings. */
    private fun withPaths(folders: List<FolderEntry>): List<FolderEntry> {
        val byId = folders.associateBy { it.id }
        val order = folders.groupBy { it.moduleId to it.parentId }.values
            .flatMap { siblings -> siblings.sortedBy { it.name.lowercase() }.mapIndexed { i, f -> f.id to i } }.toMap()
        return folders.map { f ->
            val path = generateSequence(f) { it.parentId?.let(byId::get) }.take(64).map { it.name }.toList().asReversed()
            f.copy(order = order.getValue(f.id), path = path.joinToString("/"))
        }
    }

    /** The index file: every id and its path in the project folder. */
    @Serializable
    private data class Index(
        val modules: Map<String, String> = emptyMap(),
        val folders: Map<String, String> = emptyMap(),
        val units: Map<String, String> = emptyMap(),
        val scenarios: Map<String, String> = emptyMap(),
        val chains: Map<String, String> = emptyMap(),
    ) {
        /** This index with each map in path order, so the text written depends on the entries alone. */
        fun sorted(): Index {
            fun Map<String, String>.byPath() = entries.sortedBy { it.value }.associate { it.toPair() }
            return Index(modules.byPath(), folders.byPath(), units.byPath(), scenarios.byPath(), chains.byPath())
        }
    }

    internal companion object {
        private const val INDEX = "index.json"
        private const val REGRESSION = "regression.json"

        /** Names of the project folder's own folders, never a module's. */
        private val RESERVED = setOf("units", "scenarios", "chains")

        /** [name] as a file or folder name: trimmed, without path or reserved characters. */
        fun safeName(name: String): String =
            name.trim().replace(Regex("[\\\\/:*?\"<>|\\p{Cntrl}]"), "-").trimStart('.').ifEmpty { "unnamed" }
    }
    // endregion
}

/** Reads and writes the project's JSON files (pretty, unknown keys ignored, defaults left out). */
internal object ProjectJson {
    val json = Json { prettyPrint = true; ignoreUnknownKeys = true; encodeDefaults = false }

    fun <T> encode(serializer: KSerializer<T>, value: T): String = json.encodeToString(serializer, value) + "\n"

    /** [file]'s value, or null when it is missing or unreadable. */
    fun <T> read(file: File, serializer: KSerializer<T>): T? =
        file.takeIf { it.isFile }?.let { f ->
            runCatching { json.decodeFromString(serializer, f.readText()) }
                .onFailure { AppLogger.w("ProjectJson", "Unreadable ${f.path}", it) }.getOrNull()
        }

    fun <T> write(file: File, serializer: KSerializer<T>, value: T) {
        file.parentFile?.mkdirs()
        file.writeText(encode(serializer, value))
    }
}
