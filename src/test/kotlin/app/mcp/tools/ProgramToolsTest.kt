/*
 * Checks the tool list that TestProgram builds: each expected name appears exactly once, and the
 * project-bound tools, when built with no project directory, return an error result carrying a
 * fixed message.
 */
package app.mcp.tools

import ge.devtool.app.mcp.McpServer
import ge.devtool.app.plugin.api.mcp.McpContent
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class ProgramToolsTest {
    @Test
    fun `the start's tool list holds every tool once`() {
        // Sorting both sides makes the check ignore order, while comparing lists rather than sets
        // still catches a name listed twice.
        assertEquals(TestProgram.toolNames.sorted(), TestProgram.tools().map { it.name }.sorted())
    }

    @Test
    fun `without a project, project tools answer that none is open`() = runBlocking {
        val tools = TestProgram.tools(projectDir = null)
        for (name in listOf("list_flows", "git_status")) {
            // McpServer.call gets the found tool, empty arguments and a lambda that ignores both
            // its parameters and returns false.
            val result = McpServer.call(tools.single { it.name == name }, JsonObject(emptyMap())) { _, _ -> false }
            assertTrue(result.isError, name)
            assertEquals("No project is open.", (result.content.single() as McpContent.Text).text, name)
        }
    }
}
