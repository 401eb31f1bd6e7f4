package app.mcp.tools

import ge.devtool.app.plugin.api.mcp.McpTool
import ge.devtool.app.plugin.api.mcp.McpToolResult
import java.io.File
import kotlin.io.path.createTempDirectory
import kotlinx.coroutines.runBlocking

/** The program's tool list on a temp project, with `devtool.home` in a temp folder. */
object TestProgram {
    /** The 87 tool names the program serves. */
    val toolNames: List<String> = javaClass.getResource("/tools.txt")!!.readText().lines().filter { it.isNotBlank() }

    fun tools(projectDir: File? = createTempDirectory("project").toFile()): List<McpTool> {
        System.setProperty("devtool.home", createTempDirectory("home").toString())
        val state = AppState(projectDir)
        return ProgramTools.all(state, ProjectContext(state))
    }

    fun call(tools: List<McpTool>, name: String, arguments: String): McpToolResult =
        runBlocking { tools.single { it.name == name }.call(arguments) }
}
