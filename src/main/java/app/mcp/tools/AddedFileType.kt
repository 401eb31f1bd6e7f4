package app.mcp.tools

/** The kind of file `addFile` creates; a FLOW is a `.ds` unit. */
enum class AddedFileType { FLOW }
