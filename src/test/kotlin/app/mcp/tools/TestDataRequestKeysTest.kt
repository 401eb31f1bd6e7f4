/*
 * Tests request keys against a loopback HttpServer: a request is saved as a project param key,
 * runs with profile values and secrets substituted, and yields a value taken from the JSON reply.
 * The project has profile dev with keys user and token, where token is secret. The secret's value
 * goes into secrets.json under the home folder, keyed by the project's absolute path and then the
 * profile name. The server records each request in `seen`. `/flaky` answers 500 on its first hit
 * and then an order, and any other path sends back its query as a token.
 */
package app.mcp.tools

import com.sun.net.httpserver.HttpServer
import ge.devtool.app.plugin.api.mcp.McpContent
import ge.devtool.app.plugin.api.mcp.McpToolResult
import java.io.File
import java.net.InetSocketAddress
import java.util.concurrent.atomic.AtomicInteger
import kotlin.io.path.createTempDirectory
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** Request keys: saving them, their @reference rules and the fetch, against a loopback server. */
class TestDataRequestKeysTest {
    private val project = createTempDirectory("project").toFile().apply {
        File(this, "param-profiles.json").writeText(
            """{"profiles":[{"id":"p1","name":"dev","keys":["user","token"],"params":{"user":"ann"}}],"active":"p1","secretKeys":["token"]}""",
        )
    }
    /**
     * The secrets file is written only after TestProgram.tools has set `devtool.home`, so it lands
     * in that test's home folder.
     */
    private val tools = TestProgram.tools(project).also {
        File(System.getProperty("devtool.home"), "secrets.json")
            .writeText("""{"${project.absolutePath}":{"dev":{"token":"s3cret"}}}""")
    }

    /** What the server saw: each request's Authorization header and body. */
    private val seen = mutableListOf<String>()
    /**
     * Counts hits on `/flaky` only.
     */
    private val calls = AtomicInteger()
    /**
     * Port 0 takes a free port, and the backlog of 0 leaves the size to the system default.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            seen += "${exchange.requestHeaders.getFirst("Authorization")} ${exchange.requestBody.readBytes().decodeToString()}"
            val (status, body) = when (exchange.requestURI.path) {
                "/flaky" -> if (calls.incrementAndGet() == 1) 500 to "busy" else 200 to """{"data":{"items":[{"id":"order-7"}]}}"""
                else -> 200 to """{"token":"t-${exchange.requestURI.query}"}"""
            }
            // The bodies here are ASCII, so the character count equals the byte length.
            exchange.sendResponseHeaders(status, body.length.toLong())
            // Closing the response stream ends the exchange.
            exchange.responseBody.use { it.write(body.toByteArray()) }
        }
        start()
    }
    private val url = "http://127.0.0.1:${server.address.port}"

    @AfterEach
    fun stop() = server.stop(0)

    private fun McpToolResult.text() = (content.single() as McpContent.Text).text

    private fun ok(name: String, arguments: String): String =
        TestProgram.call(tools, name, arguments).also { assertFalse(it.isError, it.text()) }.text()

    private fun refused(name: String, arguments: String): String =
        TestProgram.call(tools, name, arguments).also { assertTrue(it.isError, it.text()) }.text()

    @Test
    fun `set_request_key saves a request once for the project and merges changes`() {
        // `value` is the path in the reply that gives the key's value, and the JSON body refers to
        // the profile param `@user`.
        ok("set_request_key", """{"key":"session","url":"$url/login","json":"{\"user\":\"@user\"}","value":"token"}""")
        // A second save under the same key merges: only method and sensitivity change, and the URL
        // stays, as the listing below shows.
        ok("set_request_key", """{"key":"session","method":"post","sensitive":false}""")
        // `user` is already a profile param key, so a request key can't take that name.
        refused("set_request_key", """{"key":"user","url":"$url/x"}""")
        refused("set_request_key", """{"key":"other","url":"$url/x","method":"FETCH"}""")
        val requests = ok("list_param_sources", "{}")
        assertTrue(requests.contains("\"method\": \"POST\"") && requests.contains("\"url\": \"$url/login\""), requests)
        // Secrets are listed by key and by the profiles that set them, and the value itself is
        // left out.
        assertEquals("""[{"key":"token","setFor":["dev"]}]""", Json.parseToJsonElement(requests).jsonObject["secrets"].toString())
        assertFalse(requests.contains("s3cret"))
        assertTrue(File(project, "param-profiles.json").readText().contains("\"session\""))
    }

    @Test
    fun `test_request_key fetches with the profile's secret and masks a sensitive value`() {
        // The query takes `@user`, and the header takes the secret `@token` from the dev profile.
        ok("set_request_key", """{"key":"session","url":"$url/login?@user","headers":{"Authorization":"Bearer @token"},"value":"token"}""")
        val answer = ok("test_request_key", """{"key":"session"}""")
        // The fetched value "t-ann" has 5 characters. It is shown as dots with its length because
        // the key is sensitive by default.
        assertTrue(answer.contains("@session = •••• (5 characters, sensitive), 1 attempts") && !answer.contains("t-ann"), answer)
        assertTrue(answer.contains("Response body hidden"), answer)
        // The single request carried the substituted header and an empty GET body.
        assertEquals(listOf("Bearer s3cret "), seen)
        // `user` is a param, not a request key, so it can't be fetched.
        refused("test_request_key", """{"key":"user"}""")
    }

    @Test
    fun `test_request_key hides a sensitive value whole though it holds a secret`() {
        // authTok fetches with the secret in its query, and order puts authTok's value into its
        // own URL.
        ok("set_request_key", """{"key":"authTok","url":"$url/login?@token","value":"token"}""")
        ok("set_request_key", """{"key":"order","url":"$url/echo?t=@authTok|x","value":"token"}""")
        val answer = ok("test_request_key", """{"key":"order"}""")
        // The substituted authTok value in order's URL shows as dots, and no fetched token text
        // appears.
        assertTrue(answer.contains("t=••••|x") && !answer.contains("t-"), answer)
    }

    @Test
    fun `references must be known, not circular, and a secret keeps a request sensitive`() {
        assertTrue(refused("set_request_key", """{"key":"a","url":"$url/?@nobody"}""").contains("@nobody is unknown"))
        assertTrue(refused("set_request_key", """{"key":"a","url":"$url/?@a"}""").contains("can't use itself"))
        ok("set_request_key", """{"key":"a","url":"$url/?@user","sensitive":false}""")
        ok("set_request_key", """{"key":"b","url":"$url/?@a","sensitive":false}""")
        // a → b already exists, so pointing a at b would close the loop.
        assertTrue(refused("set_request_key", """{"key":"a","url":"$url/?@b"}""").contains("cycle: @a → @b → @a"))
        // A request that sends the secret `@token` can't be marked non-sensitive. The same request
        // saved with the default is accepted.
        refused("set_request_key", """{"key":"c","url":"$url/","headers":{"X":"@token"},"sensitive":false}""")
        ok("set_request_key", """{"key":"c","url":"$url/","headers":{"X":"@token"}}""")
        // d refers to c, which is sensitive, so d can't be non-sensitive either.
        refused("set_request_key", """{"key":"d","url":"$url/?@c","sensitive":false}""")
    }

    @Test
    fun `a fetch uses other request keys first, retries on failure and reads the value path`() {
        ok("set_request_key", """{"key":"login","url":"$url/login?@user","value":"token","sensitive":false}""")
        // The form sends `@login`, so login is fetched first. The value path walks data → items →
        // index 0 → id.
        ok("set_request_key", """{"key":"order","method":"POST","url":"$url/flaky","form":{"auth":"@login"},"value":"data.items.0.id","sensitive":false}""")
        val store = AppState(project).paramProfiles
        // With no retry set, the first 500 ends the fetch after one attempt.
        assertEquals(listOf("attempt 1: HTTP 500"), runBlocking { store.fetchValue("dev", "order") }.attempts)
        // Saves a copy of the key with retry on failure, going through the store instead of a
        // tool.
        store.saveRequestKey("order", store.keyStore.value.requestKeys().getValue("order").copy(retry = RequestRetry(RetryMode.ON_FAILURE)))
        // Resets the counter so `/flaky` fails once more.
        calls.set(0)
        val retried = runBlocking { store.fetchValue("dev", "order") }
        // The first attempt gets 500 and the second gets the order, giving order-7 after 2
        // attempts.
        assertEquals("order-7" to 2, retried.value to retried.attempts.size, retried.toString())
        // The last request is the flaky POST, whose form body holds login's fetched token.
        assertTrue(seen.last().endsWith("auth=t-ann"), seen.toString())
        // An empty array has no index 0, so the path gives null.
        assertEquals(null, RequestFetcher.valueAt("""{"data":{"items":[]}}""", "data.items.0.id"))
    }
}
