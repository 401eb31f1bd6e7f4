/*
 * Tests the unit and project-structure tools on a hand-made project folder, plus the AppState file
 * operations that the store tools rest on. Every test gets a fresh temporary folder: modules Core
 * and Shop, a unit indexed as u-login, an unindexed unit okta that list_flows still returns with
 * an id, a scenario in a scenario folder, and a scenario file that cannot be parsed. tools is a
 * var, so a test can rebuild it from disk to show that what it wrote survives a restart. The
 * helpers call and error assert the result's error flag before returning its text.
 */
package app.mcp.tools

import ge.devtool.app.plugin.api.mcp.McpContent
import ge.devtool.app.plugin.api.mcp.McpToolResult
import java.io.File
import kotlin.io.path.createTempDirectory
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** The unit tools on a project folder laid out by hand: modules Core and Shop (whose empty assets folder git dropped), nested packages. */
class StoreFlowToolsTest {
    private val dir = createTempDirectory("project").toFile().apply {
        put("Core/assets/logo.png", "png")
        put("Core/units/auth/login.ds", "tap(id(\"login\"))\n")
        put("Core/units/auth/sso/okta.ds", "tap(text(\"Okta\"))\n")
        put("Shop/scenarios/checkout/Guest.json", """{"id": "s1", "name": "Guest", "flowIds": ["u-login"]}""")
        put("Shop/scenarios/Broken.json", "<<<<<<< HEAD\n")
        put("index.json", """{"modules": {"m-shop": "Shop"}, "units": {"u-login": "Core/units/auth/login.ds"}}""")
    }
    /**
     * Reassigned by tests that rebuild the tools from disk.
     */
    private var tools = TestProgram.tools(dir)

    @Test
    fun `list_flows and get_flow read the units of the project folder`() {
        // The query LOG matches login, so matching ignores case. okta is left out. compact strips
        // whitespace so the JSON compares as text.
        assertEquals("""[{"flowId":"u-login","name":"login","module":"Core"}]""", compact(call("list_flows", """{"query": "LOG"}""")))
        assertEquals("tap(id(\"login\"))\n", call("get_flow", """{"flowId": "u-login"}"""))
        assertEquals("Unknown flowId: nope", error("get_flow", """{"flowId": "nope"}"""))
    }

    @Test
    fun `move_flow keeps the id, prunes emptied packages and a restart shows it`() {
        // okta has no entry in index.json; its id is read through list_flows.
        val okta = flowId("okta")
        // Both units move into a module and package that do not exist yet, so both are created.
        // Emptying sso and then auth prunes them, deepest first.
        val reply = call("move_flow", """{"flowIds": ["$okta", "u-login"], "module": "Web", "package": "units/sign in"}""")
        assertTrue(reply.contains("Created: module 'Web', folder 'sign in'"), reply)
        assertTrue(reply.contains("Removed empty folders: 'sso', 'auth'"), reply)
        assertTrue(File(dir, "Web/units/sign in/okta.ds").isFile)
        assertFalse(File(dir, "Core/units/auth").exists())
        // The unparsable scenario file must survive the move untouched.
        assertTrue(File(dir, "Shop/scenarios/Broken.json").isFile, "an unreadable file is kept")
        tools = TestProgram.tools(dir)
        // After a restart okta has the same id, so the move stored that id for good.
        assertEquals(okta, flowId("okta"))
        // In the moved package, u-login is listed before okta.
        assertTrue(compact(call("get_project_structure", "{}")).contains("\"name\":\"sign in\",\"units\":[{\"flowId\":\"u-login\",\"name\":\"login\"},{\"flowId\":\"$okta\""))
        assertTrue(error("move_flow", """{"flowIds": ["nope"], "module": "Web"}""").startsWith("Unknown flowIds: nope"))
    }

    @Test
    fun `delete_flow finds its scenario and force detaches it`() {
        // Deleting a unit that a scenario uses is refused, and the reply names the scenario with
        // its id.
        assertTrue(error("delete_flow", """{"flowId": "u-login"}""").contains("scenario 'Guest' (s1)"))
        assertTrue(call("delete_flow", """{"flowId": "u-login", "force": true}""").contains("removed it from scenario 'Guest'"))
        assertFalse(File(dir, "Core/units/auth/login.ds").exists())
        // With force, the unit file goes and its id is removed from the scenario's flowIds.
        assertFalse(File(dir, "Shop/scenarios/checkout/Guest.json").readText().contains("u-login"))
    }

    @Test
    fun `delete_package deletes the folder tree with its units only when forced`() {
        // auth holds login directly and okta in sso, so it counts two units.
        assertTrue(error("delete_package", """{"module": "Core", "path": "auth"}""").contains("holds 2 unit(s)"))
        assertTrue(call("delete_package", """{"module": "Core", "path": "auth", "force": true}""").contains("with 1 sub-folder(s) and 2 unit(s)"))
        assertFalse(File(dir, "Core/units/auth").exists())
        // All of Core's units lived under auth, so none are left.
        assertEquals("[]", compact(call("list_flows", "{}")))
        assertTrue(error("delete_package", """{"module": "Nope", "path": "auth"}""").contains("No module named 'Nope'"))
        // checkout exists under Shop only as a scenario folder, not as a unit package.
        assertTrue(error("delete_package", """{"module": "Shop", "path": "checkout"}""").contains("No package 'checkout'"))
    }

    @Test
    fun `a unit file missing on disk keeps its id for when it comes back, until its package is deleted`() {
        File(dir, "Core/units/auth/login.ds").delete()
        // A unit whose file is gone drops out of the list, but its id stays in index.json.
        assertEquals("[]", compact(call("list_flows", """{"query": "login"}""")))
        dir.put("Core/units/auth/login.ds", "tap(id(\"login\"))\n")
        tools = TestProgram.tools(dir)
        // After the file returns and the tools are rebuilt, the unit gets its old id back.
        assertEquals("u-login", flowId("login"))
        File(dir, "Core/units/auth/login.ds").delete()
        call("delete_package", """{"module": "Core", "path": "auth", "force": true}""")
        // A forced package delete also drops the ids of units whose files are gone.
        assertFalse(File(dir, "index.json").readText().contains("u-login"))
    }

    @Test
    fun `get_project_structure shows modules, packages, assets and scenario folders`() {
        // Core is expected first in the modules array.
        val core = json(call("get_project_structure", "{}"))["modules"]!!.jsonArray.map { it.jsonObject }.first()
        assertEquals("""["logo.png"]""", core["assets"].toString())
        // okta's package sso is nested under auth, and okta's id is read at run time because the
        // index does not fix it.
        assertEquals("""[{"name":"auth","units":[{"flowId":"u-login","name":"login"}],"packages":[{"name":"sso","units":[{"flowId":"${flowId("okta")}","name":"okta"}]}]}]""", core["packages"].toString())
        assertTrue(compact(call("get_project_structure", "{}")).contains("\"scenarioFolders\":[\"checkout\"],\"scenarios\":[{\"scenarioId\":\"s1\""))
    }

    @Test
    fun `the store calls save_flow and update_flow make`() {
        val state = AppState(dir)
        // The package path comes back without its leading units/ segment, together with a parent
        // that addFile takes. Module web does not exist yet.
        val (path, parent) = FlowMcpTools.resolveFlowPackage(state, "web", "units/pay/card").getOrThrow()
        assertEquals("pay/card", path)
        val added = state.fileOperations().addFile("cart", AddedFileType.FLOW, parent).getOrThrow()
        assertEquals(AddedFile(added.id, "cart", true, listOf("pay", "card")), added)
        state.fileOperations().saveFileSource(added.id, "back()\n").getOrThrow()
        // A second unit named CART in the same package is refused, so the name check ignores case.
        assertTrue(state.fileOperations().addFile("CART", AddedFileType.FLOW, parent).isFailure)
        state.project().updateNodeName(added.id, "basket").getOrThrow()
        assertEquals("back()\n", File(dir, "web/units/pay/card/basket.ds").readText())
        assertEquals("web", state.project().moduleNameOf(added.id))
        // A blank name is refused.
        assertTrue(state.project().updateNodeName(added.id, " ").isFailure)
        // save_flow into the existing module Shop writes Shop/units/top.ds, and its reply refers
        // to the existing module.
        assertTrue(call("save_flow", """{"name": "top", "module": "Shop", "source": "tap(\"Top\")"}""").contains("in Shop. Existing module"))
        assertTrue(File(dir, "Shop/units/top.ds").isFile)
    }

    /**
     * single() makes the helper fail unless the query matches exactly one unit.
     */
    private fun flowId(name: String) = Json.parseToJsonElement(call("list_flows", """{"query": "$name"}""")).jsonArray.single().jsonObject["flowId"]!!.jsonPrimitive.content

    private fun call(tool: String, args: String): String = TestProgram.call(tools, tool, args).also { assertFalse(it.isError, it.text()) }.text()

    private fun error(tool: String, args: String): String = TestProgram.call(tools, tool, args).also { assertTrue(it.isError, it.text()) }.text()

    companion object {
        // Creates parent folders first, so any nested path can be written in one call.
        fun File.put(path: String, text: String) = File(this, path).apply { parentFile.mkdirs() }.writeText(text)

        fun compact(text: String): String = Json.parseToJsonElement(text).toString()

        fun json(text: String): JsonObject = Json.parseToJsonElement(text).jsonObject

        // Joins every text item of a result, whereas RunsToolsTest reads only the first item.
        fun McpToolResult.text(): String = content.filterIsInstance<McpContent.Text>().joinToString("\n") { it.text }
    }
}
