/*
 * Runs the program's Main in a child JVM with a temporary home and project folder. It writes
 * JSON-RPC requests one per line to the child's stdin and reads stdout lines until it finds the
 * reply with the same id. The MCP handshake goes first: initialize, then the initialized
 * notification. Tools are listed and called after it. Closing stdin must end the child within 30
 * seconds, and the child is forcibly destroyed afterwards in every case.
 */
package ge.devtool.app

import app.mcp.tools.TestProgram
import java.io.File
import java.util.concurrent.TimeUnit
import kotlin.io.path.createTempDirectory
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** Starts the program on an empty folder and talks MCP to it over its standard input and output. */
class McpStdioTest {
    @Test
    fun `the started program serves its tools over MCP on stdio`() {
        val home = createTempDirectory("home").toFile()
        val project = createTempDirectory("project").toFile()
        // Under surefire the test class path is in its own property; otherwise the JVM's class
        // path is used.
        val classpath = System.getProperty("surefire.test.class.path") ?: System.getProperty("java.class.path")
        val java = File(System.getProperty("java.home"), "bin/java").path
        // devtool.home points the child at the empty temporary home, and stderr is discarded so
        // stdout carries only protocol messages.
        val process = ProcessBuilder(java, "-Ddevtool.home=$home", "-cp", classpath, "ge.devtool.app.Main", project.path)
            .redirectError(ProcessBuilder.Redirect.DISCARD)
            .start()
        val input = process.outputStream.bufferedWriter()
        val output = process.inputStream.bufferedReader()
        fun send(message: String) {
            input.write(message + "\n")
            input.flush()
        }
        // Lines with another id or no id are skipped. A null line means the child closed stdout,
        // and a reply with no result fails on the !! below.
        fun request(id: Int, method: String, params: String): JsonObject {
            send("""{"jsonrpc":"2.0","id":$id,"method":"$method","params":$params}""")
            while (true) {
                val message = Json.parseToJsonElement(output.readLine() ?: error("The program closed stdout.")).jsonObject
                if (message["id"]?.jsonPrimitive?.intOrNull == id) return message["result"]!!.jsonObject
            }
        }
        try {
            val init = request(1, "initialize", """{"protocolVersion":"2025-06-18","capabilities":{},"clientInfo":{"name":"test","version":"1"}}""")
            assertEquals("devscenario", init["serverInfo"]!!.jsonObject["name"]!!.jsonPrimitive.content)
            // A notification has no id, so no reply is awaited.
            send("""{"jsonrpc":"2.0","method":"notifications/initialized"}""")

            val names = request(2, "tools/list", "{}")["tools"]!!.jsonArray.map { it.jsonObject["name"]!!.jsonPrimitive.content }
            // Sorting ignores order, but duplicate or missing names still fail.
            assertEquals(TestProgram.toolNames.sorted(), names.sorted())

            val guide = request(3, "tools/call", """{"name":"sdk_setup","arguments":{"platform":"ios"}}""")
            assertFalse(guide["isError"]?.jsonPrimitive?.boolean ?: false)
            assertTrue(guide["content"]!!.jsonArray[0].jsonObject["text"]!!.jsonPrimitive.content.contains(".package(url:"))
            val refused = request(4, "tools/call", """{"name":"sdk_setup","arguments":{"platform":"windows"}}""")
            // A rejected platform comes back as a result with isError true, not as a JSON-RPC
            // error.
            assertTrue(refused["isError"]!!.jsonPrimitive.boolean)

            // Closing stdin gives the child end of input, the signal it must exit on.
            input.close()
            assertTrue(process.waitFor(30, TimeUnit.SECONDS), "The program ends when its client closes stdin.")
        } finally {
            process.destroyForcibly()
        }
    }
}
