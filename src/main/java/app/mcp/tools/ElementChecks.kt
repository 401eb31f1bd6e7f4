package app.mcp.tools

import java.awt.Window

/** An element of the program's window found by its ui_tree id, ready to act on. */
data class ElementHandle(val element: UiElement)

/**
 * Finds elements of the program's window by ui_tree id and acts on them; each check performs its
 * action when it can (call on the EDT).
 */
object ElementChecks {
    /** The element a ui_tree id names, or a failure whose message says why not. */
    fun parse(id: String): Result<ElementHandle> = TODO("desktop UI")

    /** Clicks [handle] at its centre: the clicked element, or null when it can't be clicked. */
    fun check(handle: ElementHandle): UiElement? = TODO("desktop UI")

    /** Moves the pointer over [handle]: false when it is off-screen. */
    fun isOnScreen(handle: ElementHandle): Boolean = TODO("desktop UI")

    /** Scrolls the panel under [handle] by [rotation] wheel steps: false when it is off-screen. */
    fun canScroll(handle: ElementHandle, rotation: Int, horizontal: Boolean): Boolean = TODO("desktop UI")

    /** The element with keyboard focus in window [window], if any. */
    fun focusOf(window: Int): UiElement? = TODO("desktop UI")

    /** Presses [keys] in [window] where its keyboard focus is. */
    fun applyKeys(window: Window, keys: KeyCombo): Unit = TODO("desktop UI")
}

/** Typing into inputs of the program's window. */
object TypeSupport {
    /** Types [text] into [handle] (replacing its text unless [append]): false when it takes no text. */
    fun accepts(handle: ElementHandle, text: String, append: Boolean): Boolean = TODO("desktop UI")
}
