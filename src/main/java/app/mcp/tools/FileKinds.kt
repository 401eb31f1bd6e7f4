package app.mcp.tools

/** Kinds of the project's files, as filters for `listFiles`. */
object FileKinds {
    /** A flow (unit) is a `.ds` file. */
    fun isFlow(file: FileEntry): Boolean = file.path.endsWith(".ds", ignoreCase = true)
}
