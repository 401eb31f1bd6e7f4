package app.mcp.tools

import ge.devtool.app.ui.MainWindow

/** The places of the open project's window ui_navigate can go to: home, unit:<name>, scenario:<name>, chain:<name>, settings:<section>, … */
interface Destinations {
    /** One place: its id for ui_navigate and its label. */
    data class Item(val id: String, val label: String)

    /** Every place there is now. */
    fun items(): List<Item>

    /** Closes dialogs and popups, then goes to [to]: why it can't, or null once there (call on the EDT). */
    fun navigate(to: String): String?

    companion object {
        /** The settings sections of the window, by key: what this program sets. */
        val sections = linkedMapOf("appearance" to "Appearance", "mcp" to "MCP", "devices" to "Devices", "git" to "Git trust")

        /** The destinations of the open project, or null on the Welcome screen (call on the EDT). */
        fun current(): Destinations? = MainWindow.places()
    }
}
