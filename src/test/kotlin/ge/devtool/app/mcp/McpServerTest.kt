/*
 * Tests the permission check in McpServer.call with a callback that records each tool it is asked
 * about and always denies. git_commit sits above the unasked tier, so it is asked about and
 * refused, while sdk_setup runs without asking. Raising the unasked tier to CONTROL through a
 * system property lets git_commit run without asking, so the list keeps its single entry.
 */
package ge.devtool.app.mcp

import app.mcp.tools.TestProgram
import ge.devtool.app.plugin.api.mcp.McpTool
import ge.devtool.app.plugin.api.mcp.McpToolTier
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class McpServerTest {
    @Test
    fun `calls above the unasked tier run only when the user allows them`() = runBlocking {
        val tools = TestProgram.tools()
        val asked = mutableListOf<String>()
        // Records the tool's name and answers false, so any call that needs permission is refused.
        val deny: suspend (McpTool, McpToolTier) -> Boolean = { tool, _ -> asked += tool.name; false }
        fun tool(name: String) = tools.single { it.name == name }
        fun args(json: String) = Json.parseToJsonElement(json).jsonObject

        val denied = McpServer.call(tool("git_commit"), args("""{"message":"m"}"""), deny)
        assertTrue(denied.isError)
        assertEquals(listOf("git_commit"), asked)

        // sdk_setup runs without a prompt, so the callback is not called and the list stays at one
        // name.
        assertFalse(McpServer.call(tool("sdk_setup"), args("""{"platform":"ios"}"""), deny).isError)
        try {
            System.setProperty("devtool.mcpUnaskedTier", "CONTROL")
            McpServer.call(tool("git_commit"), args("""{"message":"m"}"""), deny)
        } finally {
            // Cleared in finally so the raised tier cannot leak into other tests if the call
            // throws.
            System.clearProperty("devtool.mcpUnaskedTier")
        }
        assertEquals(listOf("git_commit"), asked)
    }
}
