package app.mcp.tools

import ge.devtool.app.storage.Settings
import ge.devtool.app.ui.MainWindow

/** The user's look settings of the program's window that ui_window changes (settings `theme` and `navigation`). */
object WindowSettings {
    /** The chosen theme; UNSET when the user chose none. */
    val theme: ThemeChoice
        get() = ThemeChoice.entries.find { it.name == Settings.string("theme") } ?: ThemeChoice.UNSET

    /** Where the navigation sits; SIDE unless the user chose TOP. */
    val navigation: NavChoice
        get() = NavChoice.entries.find { it.name == Settings.string("navigation") } ?: NavChoice.SIDE

    fun setTheme(theme: ThemeChoice) {
        Settings.put("theme", theme.name)
        MainWindow.refresh()
    }

    fun setNavigation(navigation: NavChoice) {
        Settings.put("navigation", navigation.name)
        MainWindow.refresh()
    }
}

/** The window's theme; UNSET follows the default (light) and is never chosen by ui_window. */
enum class ThemeChoice { UNSET, DARK, LIGHT, GLASS, GLASS_DARK, TRACK_DAY, TRACK_NIGHT }

/** Where the window's navigation sits. */
enum class NavChoice { SIDE, TOP }
