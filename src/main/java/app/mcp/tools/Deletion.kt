package app.mcp.tools

/**
 * What one delete removed: the undo [label] the caller gave and the removed [ids]. The delete
 * functions give null instead when the item was already gone.
 */
data class Deletion(
    val label: String,
    val ids: List<String>,
)
