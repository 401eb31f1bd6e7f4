package app.mcp.tools

import kotlinx.coroutines.flow.StateFlow

/** The scenario folders of every module (folders in a module's Scenarios). Also `folderRepository`. */
class ScenarioFolderStore(private val state: AppState) {
    val folders: StateFlow<List<FolderEntry>> get() = TODO("project store")

    /** Creates folder [name] under [parentId] (null: the module's top level) and returns it. */
    fun create(name: String, moduleId: String, parentId: String?): FolderEntry = TODO("project store")

    /** Renames folder [id] to [name]. */
    fun rename(id: String, name: String): Unit = TODO("project store")

    /** Deletes folder [id] with its sub-folders; their scenarios move to its parent. */
    fun delete(id: String): Unit = TODO("project store")
}
