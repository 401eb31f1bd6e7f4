/*
 * Builds an SDK server whose handlers all pass through call, then serves it over a byte stream
 * until the session closes. Each handler turns the request's arguments into JSON text, lets call
 * check the tier and ask for approval, and converts the answer to the SDK's result type. Thrown
 * errors become error results, so a failing tool answers the agent instead of ending the session.
 * A server from create is what serve expects.
 */
package ge.devtool.app.mcp

import ge.devtool.app.plugin.api.mcp.McpContent
import ge.devtool.app.plugin.api.mcp.McpTool
import ge.devtool.app.plugin.api.mcp.McpToolResult
import ge.devtool.app.plugin.api.mcp.McpToolTier
import ge.devtool.app.storage.AppLogger
import ge.devtool.app.storage.Settings
import io.modelcontextprotocol.kotlin.sdk.server.Server
import io.modelcontextprotocol.kotlin.sdk.server.ServerOptions
import io.modelcontextprotocol.kotlin.sdk.server.StdioServerTransport
import io.modelcontextprotocol.kotlin.sdk.types.CallToolResult
import io.modelcontextprotocol.kotlin.sdk.types.ImageContent
import io.modelcontextprotocol.kotlin.sdk.types.Implementation
import io.modelcontextprotocol.kotlin.sdk.types.ServerCapabilities
import io.modelcontextprotocol.kotlin.sdk.types.TextContent
import io.modelcontextprotocol.kotlin.sdk.types.ToolSchema
import java.io.InputStream
import java.io.OutputStream
import kotlinx.coroutines.CompletableDeferred
import kotlinx.io.asSink
import kotlinx.io.asSource
import kotlinx.io.buffered
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject

/**
 * Serves the program's tools over MCP through the SDK. Every call asks the tool's tier for its
 * arguments; above the tier the MCP settings let run unasked (setting `mcpUnaskedTier`, default
 * RUN) it runs only when [approve] says so.
 */
object McpServer {
    /** The highest tier that runs without asking the user. */
    fun unaskedTier(): McpToolTier =
        Settings.string("mcpUnaskedTier")?.let { value -> McpToolTier.entries.find { it.name == value } } ?: McpToolTier.RUN

    /**
     * Registers one handler per tool; every handler shares the same approve callback.
     */
    fun create(tools: List<McpTool>, approve: suspend (McpTool, McpToolTier) -> Boolean): Server {
        val server = Server(
            Implementation(name = "devscenario", version = "1.0.0"),
            ServerOptions(capabilities = ServerCapabilities(tools = ServerCapabilities.Tools(listChanged = false))),
        )
        for (tool in tools) {
            // A request without arguments reaches the tool as the text "{}", never as null.
            server.addTool(tool.name, tool.description, schemaOf(tool.inputSchemaJson)) { request ->
                call(tool, request.arguments ?: JsonObject(emptyMap()), approve).toSdk()
            }
        }
        return server
    }

    /** Serves [server] on [input] and [output] until the client closes the stream. */
    suspend fun serve(server: Server, input: InputStream, output: OutputStream) {
        val transport = StdioServerTransport(input.asSource().buffered(), output.asSink().buffered())
        val closed = CompletableDeferred<Unit>()
        val session = server.createSession(transport)
        // The close callback is registered before awaiting, so serve suspends for exactly the
        // session's life and returns once the client closes.
        session.onClose { closed.complete(Unit) }
        closed.await()
    }

    suspend fun call(
        tool: McpTool,
        arguments: JsonObject,
        approve: suspend (McpTool, McpToolTier) -> Boolean,
    ): McpToolResult {
        val text = arguments.toString()
        return try {
            val tier = tool.callTier(text)
            // unaskedTier is read on every call, so a settings change applies to the next call.
            // With the default RUN, a CONTROL call (later in the enum, so greater) asks approve,
            // while READ and RUN calls run directly.
            if (tier > unaskedTier() && !approve(tool, tier)) {
                McpToolResult.error("The user denied ${tool.name}.")
            } else {
                tool.call(text)
            }
        } catch (e: Exception) {
            AppLogger.w("McpServer", "${tool.name} failed", e)
            McpToolResult.error(e.message ?: e.toString())
        } catch (e: NotImplementedError) {
            McpToolResult.error(e.message ?: e.toString())
        }
    }

    private fun schemaOf(json: String): ToolSchema {
        // Parsing happens in create, so a schema that is not a JSON object makes create throw.
        val schema = Json.parseToJsonElement(json).jsonObject
        // Only "properties" and "required" are carried over; a non-primitive entry in "required"
        // throws.
        return ToolSchema(
            properties = schema["properties"] as? JsonObject,
            required = (schema["required"] as? JsonArray)?.map { (it as JsonPrimitive).content },
        )
    }

    /**
     * isError carries over so denials and failures reach the agent flagged; image data stays
     * Base64.
     */
    private fun McpToolResult.toSdk() = CallToolResult(
        content = content.map {
            when (it) {
                is McpContent.Text -> TextContent(it.text)
                is McpContent.Image -> ImageContent(it.data, it.mimeType)
            }
        },
        isError = isError,
    )
}
