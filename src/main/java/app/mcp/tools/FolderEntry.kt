package app.mcp.tools

/**
 * A folder of a module: a unit package or a scenario folder. [parentId] is null at the module's
 * top level, [order] sorts siblings, [path] is the slash path from the module's top level.
 */
data class FolderEntry(
    val id: String,
    val name: String,
    val moduleId: String?,
    val parentId: String?,
    val order: Int,
    val path: String,
)
