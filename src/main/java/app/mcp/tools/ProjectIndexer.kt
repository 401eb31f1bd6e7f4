package app.mcp.tools

/** Indexes of the project's modules. */
object ProjectIndexer {
    /** Module id to the module's folder, relative to the project folder. */
    fun moduleFolders(modules: List<ModuleEntry>): Map<String, String> = modules.associate { it.id to it.folder }
}
