package ge.devtool.app

import app.mcp.tools.AppState
import app.mcp.tools.ProgramTools
import app.mcp.tools.ProjectContext
import ge.devtool.app.mcp.McpServer
import ge.devtool.app.storage.AppLogger
import ge.devtool.app.ui.MainWindow
import java.io.File
import java.io.PrintStream
import kotlin.system.exitProcess
import kotlinx.coroutines.runBlocking

/**
 * The start: `java -jar devscenario.jar [projectFolder]`. Opens the project folder (none: the
 * Welcome state), shows the main window and serves every tool over MCP on standard input and
 * output until the client closes them.
 */
object Main {
    @JvmStatic
    fun main(args: Array<String>) {
        // Standard output carries MCP alone: anything else printed goes to standard error.
        val mcpOut = System.out
        System.setOut(PrintStream(System.err, true))
        val projectDir = args.firstOrNull()?.let { File(it).absoluteFile }
        if (projectDir != null && !projectDir.isDirectory) {
            System.err.println("Not a folder: $projectDir")
            exitProcess(2)
        }
        AppLogger.i("Main", "Starting on ${projectDir ?: "no project"}")
        val appState = AppState(projectDir)
        val tools = ProgramTools.all(appState, ProjectContext(appState))
        MainWindow.show(appState)
        val server = McpServer.create(tools) { tool, tier ->
            MainWindow.askAllow("Allow ${tool.name} (${tier.name.lowercase()})?")
        }
        runBlocking { McpServer.serve(server, System.`in`, mcpOut) }
        exitProcess(0)
    }
}
