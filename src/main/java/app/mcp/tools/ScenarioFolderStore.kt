package app.mcp.tools

import kotlinx.coroutines.flow.StateFlow

/** The scenario folders of every module (folders in a module's Scenarios). Also `folderRepository`. */
class ScenarioFolderStore(private val state: AppState) {
    val folders: StateFlow<List<FolderEntry>> get() = state.store.scenarioFolderList

    /** Creates folder [name] under [parentId] (null: the module's top level) and returns it. */
    fun create(name: String, moduleId: String, parentId: String?): FolderEntry = state.store.change(keepFresh = true) {
        requireNotNull(state.store.addFolder(state.store.scenarioFolderList, moduleId, name, parentId)) {
            "Could not create folder '$name'."
        }
    }

    /** Renames folder [id] to [name]. */
    fun rename(id: String, name: String): Unit = state.store.change {
        state.store.scenarioFolderList.value = folders.value.map { if (it.id == id) it.copy(name = ProjectStore.safeName(name)) else it }
    }

    /** Deletes folder [id] with its sub-folders; their scenarios move to its parent. */
    fun delete(id: String): Unit = state.store.change {
        val folder = folders.value.firstOrNull { it.id == id } ?: return@change
        val tree = DeleteTools.collectReachable(folders.value.map { it.id to it.parentId }, id)
        val moving = state.store.scenarios.value.filter { it.folder in tree }.map { it.id }
        state.store.moveScenarios(moving, folder.moduleId.orEmpty(), folder.parentId)
        state.store.scenarioFolderList.value = folders.value.filter { it.id !in tree }
    }
}
