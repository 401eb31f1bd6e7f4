/*
 * Tests the flow translation check and bind_run_settings on a temp project holding one scenario.
 * Property initializers and the `init` block run in the order written, so the scenario is created
 * and the tool list built before `init` sets up the Shop translation app: English and German,
 * `welcome` in both, `cart` in English only, English active. Each `call` asserts the expected
 * error flag before returning the text, and `check` sends flow lines as one source string.
 */
package app.mcp.tools

import ge.devtool.app.plugin.api.mcp.McpContent
import ge.devtool.app.plugin.api.mcp.McpToolResult
import java.io.File
import kotlin.io.path.createTempDirectory
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** The translation check of flows and the run settings bound to scenarios and chains. */
class TestDataFlowsTest {
    private val project = createTempDirectory("project").toFile()
    /**
     * The scenario is created through a store of its own before TestProgram.tools builds the tool
     * list's AppState.
     */
    private val scenario = AppState(project).store.createScenario("Checkout", null, null).id
    private val tools = TestProgram.tools(project)

    private fun McpToolResult.text() = (content.single() as McpContent.Text).text

    private fun call(name: String, arguments: String, error: Boolean = false): String =
        TestProgram.call(tools, name, arguments).also { assertEquals(error, it.isError, it.text()) }.text()

    init {
        call("add_translation_app", """{"name":"Shop","prefix":"shop"}""")
        call("add_translation_language", """{"app":"shop","language":"English"}""")
        call("add_translation_language", """{"app":"shop","language":"German"}""")
        call("add_translation_keys", """{"keys":{"welcome":{"en":"Welcome","de":"Willkommen"},"cart":{"en":"Cart"}}}""")
        call("select_active", """{"language":"en"}""")
    }

    /**
     * Joins the steps with a JSON `\n` escape so the tool sees separate lines. Callers escape
     * their quotes as `\\\"`, which becomes `\"` inside the JSON.
     */
    private fun check(vararg steps: String, error: Boolean = false) =
        call("check_flow_translations", """{"source":"${steps.joinToString("\\n")}"}""", error)

    @Test
    fun `check_flow_translations follows setLanguage steps`() {
        // `@shop.cart` passes under the active English, setLanguage("German") switches Shop to de,
        // `@shop.welcome` has German text, and the plain "Cart" literal is only reported as
        // advice.
        val ok = check("tap(@shop.cart)", "setLanguage(\\\"German\\\")", "tap(@shop.welcome)", "tap(\\\"Cart\\\")")
        assertTrue(ok.startsWith("Translations OK; after setLanguage: Shop → de."), ok)
        assertTrue(ok.contains("Translation literals (advice):") && ok.contains("@shop.cart"), ok)
        assertEquals(
            "line 3: @shop.cart has no text in 'de' (the language active there).",
            check("tap(@shop.welcome)", "setLanguage(\\\"shop\\\", \\\"de\\\")", "tap(@shop.cart)", error = true),
        )
        assertTrue(check("tap(@shop.basket)", error = true).contains("'Shop' has no key 'basket'"))
        assertTrue(check("setLanguage(\\\"fr\\\")", error = true).contains("No translation app has language 'fr'"))
        check("tap(", error = true).let { assertTrue(it.startsWith("line 1:"), it) }
    }

    @Test
    fun `bind_run_settings pins a profile, mocks and a language to a scenario`() {
        // Profile and mock files are written directly, so the binding has named objects to
        // resolve.
        File(project, "device-config-profiles.json").writeText("""[{"id":"dc1","name":"Dark mode"}]""")
        File(project, "network-mocks.json").writeText("""{"groups":[{"id":"g1","name":"Payments"}],"mocks":[{"id":"r1","name":"login"}]}""")
        // "dark mode" matches "Dark mode" case-insensitively, and German resolves to the code de.
        val bind = """{"scenarioId":"$scenario","deviceConfigProfile":"dark mode","mockGroups":["Payments"],"mockRules":["login"],"language":"German"}"""
        call("bind_run_settings", bind)
        // `["none"]` clears the mock rules, which is why r1 is missing from the file below.
        call("bind_run_settings", """{"scenarioId":"$scenario","mockRules":["none"]}""")
        // The unknown group fails the whole call, so the language is not cleared and de stays in
        // the file.
        call("bind_run_settings", """{"scenarioId":"$scenario","mockGroups":["Refunds"],"language":"none"}""", error = true)
        call("bind_run_settings", """{"chainId":"nope","language":"de"}""", error = true)
        // Strips all whitespace so the JSON can be compared as one compact string.
        val bindings = File(project, "run-bindings.json").readText().replace(Regex("\\s"), "")
        assertTrue(bindings.contains("""{"id":"$scenario","deviceConfigProfileId":"dc1","activeMocks":["g1"],"languageCode":"de"}"""), bindings)
        assertFalse(bindings.contains("r1"), bindings)
    }
}
