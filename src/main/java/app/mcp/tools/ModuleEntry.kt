package app.mcp.tools

/** A module of the project: [folder] is its folder, relative to the project folder. */
data class ModuleEntry(
    val id: String,
    val name: String,
    val folder: String,
) {
    fun id(): String = id

    fun name(): String = name
}
