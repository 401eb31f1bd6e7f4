/*
 * Drives the flow tools save_flow, update_flow, get_flow, list_flows, check_flow_functions,
 * save_scenario and review_scenario on a temporary project. Under JUnit's default per-method
 * lifecycle, each test gets a new instance, and so a new project folder and tool list. The call
 * helper sends every argument as a JSON string. The ok helper asserts that a reply is not an error
 * and returns its text. The save helper goes through ok to save a flow and read the flowId that
 * later calls use.
 */
package app.mcp.tools

import ge.devtool.app.plugin.api.mcp.McpContent
import ge.devtool.app.plugin.api.mcp.McpToolResult
import ge.devtool.app.plugin.api.mcp.McpToolTier
import java.io.File
import kotlin.io.path.createTempDirectory
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class EngineFlowToolsTest {
    private val project = createTempDirectory("project").toFile()
    private val tools = TestProgram.tools(project)

    /**
     * Every value becomes a JSON string, so tools taking arrays, such as save_scenario's flowIds,
     * are called with raw JSON instead.
     */
    private fun call(name: String, vararg args: Pair<String, String>): McpToolResult =
        TestProgram.call(tools, name, buildJsonObject { args.forEach { (k, v) -> put(k, JsonPrimitive(v)) } }.toString())

    /**
     * single() requires exactly one content item, so a reply with extra content fails the test.
     */
    private val McpToolResult.text get() = (content.single() as McpContent.Text).text

    private fun ok(result: McpToolResult): String = result.text.also { assertFalse(result.isError, it) }

    /**
     * The reply opens with a JSON object closed by "\n}". Text after it is dropped before parsing,
     * and flowId is read from the object.
     */
    private fun save(name: String, source: String, vararg more: Pair<String, String>): String =
        Json.parseToJsonElement(ok(call("save_flow", "name" to name, "source" to source, *more)).substringBefore("\n}") + "\n}")
            .jsonObject.getValue("flowId").jsonPrimitive.content

    @Test
    fun `save_flow saves in module and package, gates lint, refuses a duplicate and asks for risky flows`() {
        // Module and package set the location, so the source is written unchanged to
        // shop/units/auth/login/Login.ds.
        save("Login", "tap(\"Log in\")", "module" to "shop", "package" to "auth/login")
        assertEquals("tap(\"Log in\")", File(project, "shop/units/auth/login/Login.ds").readText())
        // The same name in the same module and package is refused, even with different source.
        val again = call("save_flow", "name" to "Login", "source" to "tap(\"x\")", "module" to "shop", "package" to "auth/login")
        assertTrue(again.isError, again.text)
        // A tap at coordinates trips the point-tap lint warning, which blocks the save until a
        // reason is given.
        val blocked = call("save_flow", "name" to "Point", "source" to "tap(10, 20)", "module" to "shop")
        assertTrue(blocked.isError && blocked.text.startsWith("Not saved: 1 lint warning") && "[point-tap]" in blocked.text, blocked.text)
        // acceptWarnings carries a reason as a string. With it the flow is saved, and the reply
        // still counts the warning.
        val accepted = ok(call("save_flow", "name" to "Point", "source" to "tap(10, 20)", "module" to "shop", "acceptWarnings" to "the canvas has no elements"))
        assertTrue("Saved with 1 lint warning" in accepted, accepted)
        val saveFlow = tools.single { it.name == "save_flow" }
        // callTier reads the source. A shell step raises the call to CONTROL, while a plain tap
        // stays at RUN.
        assertEquals(McpToolTier.CONTROL, saveFlow.callTier("""{"name":"x","source":"shell(\"rm -r /sdcard/x\")"}"""))
        assertEquals(McpToolTier.RUN, saveFlow.callTier("""{"name":"x","source":"tap(\"a\")"}"""))
    }

    @Test
    fun `update_flow changes source and name`() {
        val id = save("Login", "tap(\"Log in\")", "module" to "shop")
        // One call both renames the flow and replaces its source. The id stays the same.
        ok(call("update_flow", "flowId" to id, "source" to "tap(\"Sign in\")", "name" to "SignIn"))
        assertEquals("tap(\"Sign in\")", ok(call("get_flow", "flowId" to id)))
        assertTrue("SignIn" in ok(call("list_flows")))
        // Source that does not parse is refused.
        assertTrue(call("update_flow", "flowId" to id, "source" to "tap(").isError)
        save("Taken", "tap(\"t\")", "module" to "shop")
        // Renaming onto a name another flow already holds is refused.
        assertTrue(call("update_flow", "flowId" to id, "source" to "tap(\"Lost\")", "name" to "Taken").isError)
        // The refused update changed nothing, so the source is still the one from the first
        // update.
        assertEquals("tap(\"Sign in\")", ok(call("get_flow", "flowId" to id)))
    }

    @Test
    fun `check_flow_functions inlines flows, summarizes functions units and refuses broken calls`() {
        val unit = "fun login(user: String) {\n    tap(user)\n}"
        val id = save("Common", unit, "module" to "common")
        // The call is inlined with user bound to "bob". The reply shows the inlined step
        // JSON-escaped.
        assertTrue("\"tap(\\\"bob\\\")\"" in ok(call("check_flow_functions", "source" to "login(\"bob\")")))
        // The stored copy of the unit is left out, so its own functions don't clash.
        val edited = "$unit\nfun logout() {\n    tap(\"Log out\")\n}"
        assertTrue("Functions unit: login(user: String), logout()." in ok(call("check_flow_functions", "source" to edited)))
        // This stores the edited unit, so it now declares login and logout.
        ok(call("update_flow", "flowId" to id, "source" to edited))
        // login declares one parameter, so a call with none is refused.
        val broken = call("check_flow_functions", "source" to "login()")
        assertTrue(broken.isError && "takes 1 argument" in broken.text, broken.text)
    }

    @Test
    fun `review_scenario reports copies, placement, resets and dialogs left on`() {
        // Shared unit in module common. The next two saves in shop repeat its two steps, one
        // inside a longer flow.
        val shared = save("Open cart", "tap(id(\"cart\"))\ntap(\"Checkout\")", "module" to "common")
        val copy = save("Pay", "tap(id(\"cart\"))\ntap(\"Checkout\")\ntap(\"Pay\")", "module" to "shop", "package" to "shop")
        save("Cart again", "tap(id(\"cart\"))\ntap(\"Checkout\")", "module" to "shop")
        // This flow turns dialog dismissal on without turning it off, and resets the app through
        // installApp in the orElse branch. The lint warning is accepted with a reason.
        val retry = save("Retry", "dismissInterruptingDialogs(true)\ngroup {\n    tap(\"Buy\")\n} orElse {\n    installApp(\"app.apk\")\n}", "module" to "shop", "acceptWarnings" to "dialogs stay on for the next unit")
        // The scenario lives in module common and runs the copy, then the retry flow, then the
        // shared unit.
        ok(TestProgram.call(tools, "save_scenario", """{"name":"Buy","module":"common","flowIds":["$copy","$retry","$shared"]}"""))
        val review = ok(call("review_scenario", "name" to "Buy"))
        // Each phrase is one finding the review is expected to report. The failure message names
        // the phrase that is missing.
        for (expected in listOf("copy of unit 'Open cart'", "named after its module 'shop'", "shared with scenarios of module common", "resets the app", "[dialogs-left-on]", "still on at the scenario's end")) {
            assertTrue(expected in review, "$expected: $review")
        }
        // The shared unit is the one copied, so it must not itself be reported as a copy.
        assertFalse("unit 'Open cart' looks like a copy" in review, review)
    }
}
