package app.mcp.tools

/**
 * One unit file (`.ds`) of the project: [path] relative to the project folder, [source] its text,
 * [module] and [folder] the ids of its module and package (null outside any).
 */
data class FileEntry(
    val id: String,
    val name: String,
    val path: String,
    val source: String,
    val module: String?,
    val folder: String?,
) {
    val moduleId: String? get() = module
    val folderId: String? get() = folder
    val packageId: String? get() = folder

    fun id(): String = id

    fun name(): String = name
}
