package app.mcp.tools

import java.awt.Frame
import java.awt.Window
import javax.swing.SwingUtilities
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Runs work on Swing's event dispatch thread (EDT) and finds the program's windows. */
object EdtRunner {
    /** Runs [block] on the EDT (at once when already there) and returns its value. */
    suspend fun <T> onEdt(block: () -> T): T =
        if (SwingUtilities.isEventDispatchThread()) block() else withContext(Dispatchers.Main) { block() }

    /** The main window: the first frame on screen, or null when none is showing. */
    fun window(): Window? = Frame.getFrames().firstOrNull { it.isShowing }

    /** The windows on screen, the main window first; ui_* tools number them from 0 in this order. */
    fun windows(): List<Window> {
        val main = window()
        return listOfNotNull(main) + Window.getWindows().filter { it.isShowing && it !== main }
    }

    /** Whether [window] has been closed or hidden. */
    fun isGone(window: Window): Boolean = !window.isDisplayable || !window.isShowing
}
