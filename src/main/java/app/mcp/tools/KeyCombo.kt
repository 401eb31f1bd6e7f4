/*
 * Turns a ui_key combo string into an AWT key code and a modifier mask. parse splits the text on
 * '+' and ORs every part but the last into the mask through modifierOf. The last part goes through
 * keyCodeOf, which applies an alias and then looks up the matching KeyEvent VK_ constant by
 * reflection. An unknown part throws IllegalArgumentException.
 */
package app.mcp.tools

import java.awt.event.InputEvent
import java.awt.event.KeyEvent

/** One key with its modifiers, as ui_key takes it: "Escape", "Cmd+K", "Shift+Tab", "F1". */
data class KeyCombo(val keyCode: Int, val modifiers: Int) {
    companion object {
        /** Reads "Mod+…+Key"; Cmd is the Command key on a Mac and Ctrl elsewhere. Throws on a bad combo. */
        fun parse(text: String): KeyCombo {
            val parts = text.split('+').map { it.trim() }
            // Rejects empty parts, such as "", "Cmd+" or "Ctrl++".
            require(parts.none { it.isEmpty() }) { "keys is one combo like Escape, Cmd+K or Shift+Tab, not \"$text\"." }
            // Example: "Shift+Cmd+K" on a Mac gives SHIFT_DOWN_MASK or META_DOWN_MASK; a repeated
            // modifier changes nothing.
            val modifiers = parts.dropLast(1).fold(0) { mask, name -> mask or modifierOf(name) }
            return KeyCombo(keyCodeOf(parts.last()), modifiers)
        }

        private fun modifierOf(name: String): Int = when (name.lowercase()) {
            "cmd", "command" -> if (isMac) InputEvent.META_DOWN_MASK else InputEvent.CTRL_DOWN_MASK
            "meta" -> InputEvent.META_DOWN_MASK
            "ctrl", "control" -> InputEvent.CTRL_DOWN_MASK
            "alt", "option", "opt" -> InputEvent.ALT_DOWN_MASK
            "shift" -> InputEvent.SHIFT_DOWN_MASK
            else -> throw IllegalArgumentException("Unknown modifier $name: use Cmd, Ctrl, Alt or Shift.")
        }

        private fun keyCodeOf(name: String): Int {
            val field = keyAliases[name.lowercase()] ?: name.uppercase()
            // Only names that can form a VK_ field name are looked up: "f1" becomes "F1", then
            // VK_F1.
            val code = if (field.matches(Regex("[A-Z0-9_]+"))) {
                // A missing field throws, and runCatching turns that into null.
                runCatching { KeyEvent::class.java.getField("VK_$field").getInt(null) }.getOrNull()
            } else {
                null
            }
            // VK_UNDEFINED is a real field but names no key, so "undefined" is rejected too.
            return code?.takeIf { it != KeyEvent.VK_UNDEFINED } ?: throw IllegalArgumentException("Unknown key $name.")
        }

        private val keyAliases = mapOf(
            "esc" to "ESCAPE",
            "return" to "ENTER",
            "backspace" to "BACK_SPACE",
            "del" to "DELETE",
            "pageup" to "PAGE_UP",
            "pagedown" to "PAGE_DOWN",
        )

        /**
         * Read once, when the companion is initialised.
         */
        private val isMac = System.getProperty("os.name").orEmpty().lowercase().startsWith("mac")
    }
}
