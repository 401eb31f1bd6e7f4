/*
 * Tests how the sdk_setup tool uses a library-versions look-up whose URL comes from the
 * devtool.libraryVersionsUrl system property. A local HTTP server answers with four versions, and
 * an unreachable loopback port makes the look-up fail. Each bad argument set must return an error
 * result. The property is cleared after every test so that a URL set by one test cannot reach the
 * next.
 */
package app.mcp.tools

import com.sun.net.httpserver.HttpServer
import ge.devtool.app.plugin.api.mcp.McpContent
import ge.devtool.app.plugin.api.mcp.McpToolResult
import java.net.InetSocketAddress
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class SdkSetupToolTest {
    /**
     * The tools are built once per test instance with default arguments. The look-up URL is read
     * from the property only when the tool is called.
     */
    private val tools = TestProgram.tools()

    /**
     * single() also asserts that the guide comes back as exactly one text item.
     */
    private fun McpToolResult.text() = (content.single() as McpContent.Text).text

    @AfterEach
    fun clearUrl() {
        System.clearProperty("devtool.libraryVersionsUrl")
    }

    @Test
    fun `guides use the versions the look-up answers`() {
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/versions") { exchange ->
            val body = """{"androidInstrumentation":"7.1.2","androidInterceptor":"7.3.4","iosInstrumentation":"8.1.2","iosInterceptor":"8.3.4"}""".toByteArray()
            exchange.sendResponseHeaders(200, body.size.toLong())
            // The length sent in the headers equals the byte count written, so the client reads
            // one complete JSON body.
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
        try {
            System.setProperty("devtool.libraryVersionsUrl", "http://127.0.0.1:${server.address.port}/versions")
            val android = TestProgram.call(tools, "sdk_setup", """{"platform":"android"}""")
            assertFalse(android.isError)
            assertTrue(android.text().contains("7.1.2") && android.text().contains("7.3.4"), android.text())
            val ios = TestProgram.call(tools, "sdk_setup", """{"platform":"ios","libraries":["interceptor"]}""")
            assertFalse(ios.isError)
            // Asking for the interceptor alone must bring in only its version, 8.3.4, and not the
            // instrumentation version 8.1.2.
            assertTrue(ios.text().contains("8.3.4") && !ios.text().contains("8.1.2"), ios.text())
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun `a failed look-up falls back to the shipped versions`() {
        // Nothing is expected to listen on loopback port 1, so the look-up fails. The guide must
        // still come back as a success, checked by a heading, not by version numbers.
        System.setProperty("devtool.libraryVersionsUrl", "http://127.0.0.1:1/versions")
        val guide = TestProgram.call(tools, "sdk_setup", """{"platform":"android"}""")
        assertFalse(guide.isError)
        assertTrue(guide.text().contains("## 1. `app/build.gradle.kts`"))
    }

    @Test
    fun `bad arguments are refused`() {
        // Each set must be refused: an unknown library, an unknown platform, then three option
        // combinations the tool rejects.
        val refused = listOf(
            """{"platform":"android","libraries":["tracker"]}""",
            """{"platform":"windows"}""",
            """{"platform":"android","configurations":["QA"]}""",
            """{"platform":"ios","variants":["qaRelease"]}""",
            """{"platform":"android","onlyListed":true}""",
        )
        for (arguments in refused) {
            assertTrue(TestProgram.call(tools, "sdk_setup", arguments).isError, arguments)
        }
    }
}
