package app.mcp.tools

/** The user's look settings of the program's window that ui_window changes. */
object WindowSettings {
    fun setTheme(theme: ThemeChoice): Unit = TODO("desktop UI")

    fun setNavigation(navigation: NavChoice): Unit = TODO("desktop UI")
}

/** The window's theme; UNSET follows the default and is never chosen by ui_window. */
enum class ThemeChoice { UNSET, DARK, LIGHT, GLASS, GLASS_DARK, TRACK_DAY, TRACK_NIGHT }

/** Where the window's navigation sits. */
enum class NavChoice { SIDE, TOP }
