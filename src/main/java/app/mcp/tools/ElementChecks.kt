package app.mcp.tools

import java.awt.AWTEvent
import java.awt.Component
import java.awt.Window
import java.awt.event.InputEvent
import java.awt.event.KeyEvent
import java.awt.event.MouseEvent
import javax.swing.JScrollPane
import javax.swing.SwingUtilities
import javax.swing.text.JTextComponent

/** An element of the program's window found by its ui_tree id, ready to act on. */
data class ElementHandle(val element: UiElement)

/**
 * Finds elements of the program's window by ui_tree id and acts on them; each check performs its
 * action when it can (call on the EDT). Pointer and key events go to the component as a person's
 * would, after the current EDT task, so an action that opens a modal dialog never blocks the tool.
 */
object ElementChecks {
    /** The element a ui_tree id names, or a failure whose message says why not. */
    fun parse(id: String): Result<ElementHandle> = UiTreeSource.find(id)
        ?.let { Result.success(ElementHandle(it.first)) }
        ?: Result.failure(IllegalArgumentException("No element $id. Call ui_tree to see the ids."))

    /** Clicks [handle] at its centre: the clicked element, or null when it can't be clicked. */
    fun check(handle: ElementHandle): UiElement? {
        val component = showing(handle)?.takeIf { it.isEnabled } ?: return null
        val (x, y) = component.width / 2 to component.height / 2
        later(
            component,
            mouse(component, MouseEvent.MOUSE_PRESSED, x, y, InputEvent.BUTTON1_DOWN_MASK),
            mouse(component, MouseEvent.MOUSE_RELEASED, x, y, 0),
            mouse(component, MouseEvent.MOUSE_CLICKED, x, y, 0),
        )
        return handle.element
    }

    /** Moves the pointer over [handle]: false when it is off-screen. */
    fun isOnScreen(handle: ElementHandle): Boolean {
        val component = showing(handle) ?: return false
        val (x, y) = component.width / 2 to component.height / 2
        later(component, mouse(component, MouseEvent.MOUSE_ENTERED, x, y, 0), mouse(component, MouseEvent.MOUSE_MOVED, x, y, 0))
        return true
    }

    /** Scrolls the panel under [handle] by [rotation] wheel steps: false when it is off-screen. */
    fun canScroll(handle: ElementHandle, rotation: Int, horizontal: Boolean): Boolean {
        val component = showing(handle) ?: return false
        val pane = component as? JScrollPane
            ?: SwingUtilities.getAncestorOfClass(JScrollPane::class.java, component) as? JScrollPane
            ?: return true
        val bar = if (horizontal) pane.horizontalScrollBar else pane.verticalScrollBar
        // One wheel step moves three units, as the platform's wheel does.
        val unit = bar.getUnitIncrement(if (rotation < 0) -1 else 1).coerceAtLeast(1)
        bar.value += rotation * 3 * unit
        return true
    }

    /** The element with keyboard focus in window [window], if any. */
    fun focusOf(window: Int): UiElement? {
        val target = EdtRunner.windows().getOrNull(window)?.let(UiTreeSource::focusTarget) ?: return null
        return UiTreeSource.elementOf(window, target)
    }

    /** Presses [keys] in [window] where its keyboard focus is. */
    fun applyKeys(window: Window, keys: KeyCombo) {
        val target = UiTreeSource.focusTarget(window) ?: UiTreeSource.origin(window)
        val typed = typedChar(keys)
        val events = listOfNotNull(
            KeyEvent(target, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), keys.modifiers, keys.keyCode, typed),
            typed.takeIf { it != KeyEvent.CHAR_UNDEFINED }
                ?.let { KeyEvent(target, KeyEvent.KEY_TYPED, System.currentTimeMillis(), keys.modifiers, KeyEvent.VK_UNDEFINED, it) },
            KeyEvent(target, KeyEvent.KEY_RELEASED, System.currentTimeMillis(), keys.modifiers, keys.keyCode, typed),
        )
        later(target, *events.toTypedArray())
    }

    /** The component of [handle] while it is on screen. */
    internal fun componentOf(handle: ElementHandle): Component? = handle.element.id?.let(UiTreeSource::find)?.second

    private fun showing(handle: ElementHandle): Component? = componentOf(handle)?.takeIf { it.isShowing }

    private fun mouse(component: Component, id: Int, x: Int, y: Int, modifiers: Int) =
        MouseEvent(component, id, System.currentTimeMillis(), modifiers, x, y, 1, false, MouseEvent.BUTTON1)

    private fun later(component: Component, vararg events: AWTEvent) =
        SwingUtilities.invokeLater { events.forEach(component::dispatchEvent) }

    /** The character a key types without Ctrl, Cmd or Alt: letters, digits and space. */
    private fun typedChar(keys: KeyCombo): Char {
        val plain = keys.modifiers and (InputEvent.CTRL_DOWN_MASK or InputEvent.META_DOWN_MASK or InputEvent.ALT_DOWN_MASK) == 0
        val shift = keys.modifiers and InputEvent.SHIFT_DOWN_MASK != 0
        return when {
            !plain -> KeyEvent.CHAR_UNDEFINED
            keys.keyCode in KeyEvent.VK_A..KeyEvent.VK_Z -> (if (shift) 'A' else 'a') + (keys.keyCode - KeyEvent.VK_A)
            keys.keyCode in KeyEvent.VK_0..KeyEvent.VK_9 && !shift -> '0' + (keys.keyCode - KeyEvent.VK_0)
            keys.keyCode == KeyEvent.VK_SPACE -> ' '
            else -> KeyEvent.CHAR_UNDEFINED
        }
    }
}

/** Typing into inputs of the program's window. */
object TypeSupport {
    /** Types [text] into [handle] (replacing its text unless [append]): false when it takes no text. */
    fun accepts(handle: ElementHandle, text: String, append: Boolean): Boolean {
        val field = ElementChecks.componentOf(handle) as? JTextComponent ?: return false
        if (!field.isEditable || !field.isEnabled || !field.isShowing) return false
        field.requestFocusInWindow()
        if (append) field.document.insertString(field.document.length, text, null) else field.text = text
        return true
    }
}
