package app.mcp.tools

/** Finds a saved flow by name inside one module and folder. */
object FlowLookup {
    /** The flow in [moduleId] and [folderId] whose name matches [name], other than [excludeId]. */
    fun findFlow(
        flows: List<FileEntry>,
        moduleId: String?,
        folderId: String?,
        name: String,
        excludeId: String? = null,
    ): FileEntry? = flows.firstOrNull {
        it.id != excludeId && it.module == moduleId && it.folder == folderId && NameMatcher.matches(it.name, name)
    }
}
