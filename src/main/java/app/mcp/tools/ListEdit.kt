package app.mcp.tools

/**
 * A single edit to an ordered list: append an id, or remove or move an entry by index.
 */
sealed interface ListEdit {
    /**
     * Append carries an id. Remove and Move address entries by index.
     */
    data class Append(val id: String) : ListEdit
    data class Remove(val index: Int) : ListEdit
    data class Move(val from: Int, val to: Int) : ListEdit
}
