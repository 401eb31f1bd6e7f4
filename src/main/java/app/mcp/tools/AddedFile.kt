package app.mcp.tools

/**
 * What adding a file made: the new file's [id] and [fileName], and whether its module and which
 * folders (by name) were created on the way.
 */
data class AddedFile(
    val id: String,
    val fileName: String,
    val createdModule: Boolean,
    val createdFolders: List<String>,
)
