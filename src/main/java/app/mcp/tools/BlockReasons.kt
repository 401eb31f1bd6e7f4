package app.mcp.tools

import java.awt.event.InputEvent
import java.awt.event.KeyEvent

/**
 * Why a ui_* action is refused, or null: disabled or covered elements, destructive words (delete,
 * clear, remove, uninstall, reset, undo, push…), windows the user must handle (approvals, MCP
 * settings, licence, terminal), and destructive keys.
 */
object BlockReasons {
    /** Refuses clicking [element] when disabled, under a dialog or popup, or destructive without [allowDestructive]. */
    fun click(element: UiElement, allowDestructive: Boolean): String? {
        if (!element.enabled) return "${element.name} is disabled."
        val elements = UiTreeSource.snapshot()
        userOnly(element, elements)?.let { return it }
        val cover = elements.firstOrNull { (it.className == "dialog" || it.className == "popup") && it.index > element.index }
        if (cover != null) return "${element.name} is under the open ${cover.name}: close it first (ui_key Escape)."
        val word = destructiveWord(element)
        if (word != null && !allowDestructive) {
            return "${element.name} looks destructive ($word): pass allowDestructive true only when the user asked for it."
        }
        return null
    }

    /** Refuses acting in window [index] when it shows approvals, MCP settings, the licence or the terminal. */
    fun window(index: Int, elements: List<UiElement>): String? =
        elements.filter { it.index == index }.firstNotNullOfOrNull { userOnly(it, elements) }

    /** Refuses Enter/Space on a destructive button and Backspace/Delete/Cmd+Z outside a text field. */
    fun keys(keys: KeyCombo, focus: UiElement?, allowDestructive: Boolean, windowFocus: WindowFocus): String? {
        if (allowDestructive) return null
        val focused = focus ?: windowFocus.element
        if (keys.keyCode == KeyEvent.VK_ENTER || keys.keyCode == KeyEvent.VK_SPACE) {
            val word = focused?.let(::destructiveWord) ?: return null
            return "The focused ${focused.name} looks destructive ($word): pass allowDestructive true only when the user asked for it."
        }
        val undo = keys.keyCode == KeyEvent.VK_Z && keys.modifiers and (InputEvent.CTRL_DOWN_MASK or InputEvent.META_DOWN_MASK) != 0
        val erase = keys.keyCode == KeyEvent.VK_BACK_SPACE || keys.keyCode == KeyEvent.VK_DELETE
        if ((undo || erase) && !windowFocus.inTextField) {
            return "Backspace, Delete and undo outside a text field can delete or undo work: pass allowDestructive true only when the user asked for it."
        }
        return null
    }

    /** Why [element] is the user's alone to act on: an approval prompt or the MCP settings. */
    private fun userOnly(element: UiElement, elements: List<UiElement>): String? {
        val layer = elements.firstOrNull { it.index == element.index && it.className in layerRoles }
        return when {
            layer?.id == APPROVAL -> "This is an approval prompt: only the user answers it."
            element.id.orEmpty().startsWith(MCP_SETTINGS) -> "The MCP settings are the user's: ask the user to change them."
            else -> null
        }
    }

    private fun destructiveWord(element: UiElement): String? {
        val words = "${element.text.orEmpty()} ${element.contentDescription.orEmpty()}".lowercase().split(Regex("\\W+"))
        return destructiveWords.firstOrNull { it in words }
    }

    /** The layer id (root pane name) of approval prompts: the MCP request and the agent session. */
    const val APPROVAL = "approval"

    /** The id prefix of the MCP settings' elements. */
    const val MCP_SETTINGS = "settings.mcp"

    private val layerRoles = setOf("window", "dialog", "popup", "tooltip")
    private val destructiveWords = listOf("delete", "clear", "remove", "uninstall", "reset", "undo", "push", "discard", "erase")
}

/** Where keyboard focus is in one window: the focused element and whether it takes text. */
data class WindowFocus(val element: UiElement?, val inTextField: Boolean) {
    companion object {
        /** The focus of window [window] among [elements]. */
        fun of(window: Int, elements: List<UiElement>): WindowFocus {
            val focused = elements.firstOrNull { it.index == window && it.focused }
            return WindowFocus(focused, focused?.className == "textfield" || focused?.className == "textarea")
        }
    }
}
