package app.mcp.tools

/**
 * Why a ui_* action is refused, or null: disabled or covered elements, destructive words (delete,
 * clear, remove, uninstall, reset, undo, push…), windows the user must handle (approvals, MCP
 * settings, licence, terminal), and destructive keys.
 */
object BlockReasons {
    /** Refuses clicking [element] when disabled, under a dialog or popup, or destructive without [allowDestructive]. */
    fun click(element: UiElement, allowDestructive: Boolean): String? = TODO("desktop UI")

    /** Refuses acting in window [index] when it shows approvals, MCP settings, the licence or the terminal. */
    fun window(index: Int, elements: List<UiElement>): String? = TODO("desktop UI")

    /** Refuses Enter/Space on a destructive button and Backspace/Delete/Cmd+Z outside a text field. */
    fun keys(keys: KeyCombo, focus: UiElement?, allowDestructive: Boolean, windowFocus: WindowFocus): String? =
        TODO("desktop UI")
}

/** Where keyboard focus is in one window: the focused element and whether it takes text. */
data class WindowFocus(val element: UiElement?, val inTextField: Boolean) {
    companion object {
        /** The focus of window [window] among [elements]. */
        fun of(window: Int, elements: List<UiElement>): WindowFocus = TODO("desktop UI")
    }
}
