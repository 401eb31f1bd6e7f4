package ge.devtool.app.ui

import java.awt.BorderLayout
import java.awt.GraphicsEnvironment
import java.io.File
import javax.swing.BorderFactory
import javax.swing.JFrame
import javax.swing.JLabel
import javax.swing.JOptionPane
import javax.swing.SwingConstants
import javax.swing.SwingUtilities
import javax.swing.WindowConstants
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** The program's main window: the open project, or the Welcome state without one. */
object MainWindow {
    @Volatile
    private var frame: JFrame? = null

    /** Shows the window; on a machine without a display there is none. */
    fun show(projectDir: File?) {
        if (GraphicsEnvironment.isHeadless()) return
        SwingUtilities.invokeAndWait {
            frame = JFrame(projectDir?.let { "Dev Scenario — ${it.name}" } ?: "Dev Scenario").apply {
                defaultCloseOperation = WindowConstants.EXIT_ON_CLOSE
                val text = projectDir?.let { "Project: ${it.absolutePath}" } ?: "No project is open."
                add(JLabel(text, SwingConstants.CENTER).apply { border = BorderFactory.createEmptyBorder(24, 24, 24, 24) }, BorderLayout.CENTER)
                setSize(900, 600)
                setLocationRelativeTo(null)
                isVisible = true
            }
        }
    }

    /** Asks the user to allow [question]; without a window the answer is no. */
    suspend fun askAllow(question: String): Boolean {
        val owner = frame ?: return false
        return withContext(Dispatchers.Main) {
            val options = arrayOf("Allow", "Deny")
            JOptionPane.showOptionDialog(
                owner, question, "MCP request", JOptionPane.DEFAULT_OPTION, JOptionPane.QUESTION_MESSAGE,
                null, options, options[1],
            ) == 0
        }
    }
}
