package app.mcp.tools

import ge.devtool.app.plugin.api.mcp.McpContent
import ge.devtool.app.plugin.api.mcp.McpTool
import ge.devtool.app.plugin.api.mcp.McpToolResult
import ge.devtool.app.ui.MainWindow
import java.io.File
import javax.swing.AbstractButton
import javax.swing.SwingUtilities
import kotlin.concurrent.thread
import kotlin.io.path.createTempDirectory

/** The program as Main starts it: the tool list on a project and the main window shown; every tier runs unasked. */
internal object UiProgram {
    fun start(projectDir: File? = createTempDirectory("project").toFile()): List<McpTool> {
        System.setProperty("devtool.home", createTempDirectory("home").toString())
        System.setProperty("devtool.mcpUnaskedTier", "DESTRUCTIVE")
        val state = AppState(projectDir)
        return ProgramTools.all(state, ProjectContext(state)).also { MainWindow.show(state) }
    }

    fun text(result: McpToolResult) = result.content.filterIsInstance<McpContent.Text>().joinToString("\n") { it.text }

    fun <T> onEdt(block: () -> T): T {
        var value: T? = null
        SwingUtilities.invokeAndWait { value = block() }
        @Suppress("UNCHECKED_CAST")
        return value as T
    }

    /** Presses [button] in the next approval prompt once it shows, as the user would. */
    fun answer(button: String) = thread(isDaemon = true) {
        repeat(200) {
            Thread.sleep(50)
            val pressed = onEdt {
                val prompt = UiTreeSource.snapshot().firstOrNull { it.id == BlockReasons.APPROVAL } ?: return@onEdt false
                val id = UiTreeSource.snapshot().first { it.index == prompt.index && it.text == button }.id!!
                (UiTreeSource.find(id)!!.second as AbstractButton).doClick()
                true
            }
            if (pressed) return@thread
        }
    }
}
