/*
 * Checks the rules around functions units against one fixed unit, common, which declares login,
 * accept and reset. FunctionRegistry inlines calls into plain steps. FlowChecker accepts or
 * refuses a unit against the project's files. FlowLintGate splits its findings into blocking
 * warnings and advice. McpFlowRiskClassifier raises a RUN call to CONTROL when the source holds
 * risky steps.
 */
package app.mcp.tools

import ge.devtool.app.e2e.engine.ds.DsFunctionException
import ge.devtool.app.plugin.api.mcp.McpToolTier
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class EngineRulesTest {
    /**
     * login calls accept from inside an if, and reset calls installApp. These nested calls are
     * what the inlining and risk tests depend on.
     */
    private val common = FileEntry(
        "u1", "common", "common/units/common.ds",
        """
        fun login(user: String, pass: String) {
            tap(id("user"))
            tap(user)
            if (visible("Terms")) { accept() }
        }
        fun accept() { tap("Accept") }
        fun reset() {
            installApp("app.apk")
        }
        """.trimIndent(),
        "m1", null,
    )

    @Test
    fun `calls are inlined with their arguments, nested calls too, and broken calls are refused`() {
        // Each inlined line keeps the call's four-space indent, and user becomes "bob". The nested
        // accept() becomes tap("Accept"). @pw disappears, since pass is never used in the body.
        val inlined = FunctionRegistry.of(listOf(common)).inlineFlow("    login(\"bob\", @pw)\ntap(\"Go\")", null)
        assertEquals(
            "    tap(id(\"user\"))\n    tap(\"bob\")\n    if (visible(\"Terms\")) { tap(\"Accept\") }\ntap(\"Go\")",
            inlined,
        )
        val registry = FunctionRegistry.of(listOf(common))
        // The call passes one argument where login declares two.
        assertTrue("takes 2 arguments" in assertThrows<DsFunctionException> { registry.inlineFlow("login(\"bob\")", null) }.message!!)
        assertTrue("neither a command nor a project function" in assertThrows<DsFunctionException> { registry.inlineFlow("logn()", null) }.message!!)
        // This is the same unit under another id and path. Together with the original, every
        // function in it is declared twice.
        val twice = common.copy(id = "u2", path = "other.ds")
        assertTrue("declared more than once" in assertThrows<DsFunctionException> { FunctionRegistry.of(listOf(common, twice)).inlineFlow("accept()", null) }.message!!)
    }

    @Test
    fun `a functions unit is checked against the project's functions`() {
        val files = listOf(common)
        // A unit of fun declarations may call commands and the project's functions. The reply
        // summarizes its signatures.
        val ok = FlowChecker.checkFlow("fun start(p: String) {\n  use(p)\n  reset()\n  login(\"a\", p)\n}", files)
        assertEquals(FlowChecker.FlowResult.Functions("Functions unit: start(p: String)."), ok)
        val broken = FlowChecker.checkFlow("fun start() {\n  login(\"a\")\n}", files) as FlowChecker.FlowResult.Invalid
        assertTrue(broken.message.startsWith("line 2: function 'login' takes 2 arguments"), broken.message)
        // A plain step beside the declarations is refused, because a functions unit may hold only
        // declarations.
        val stray = FlowChecker.checkFlow("fun a() { tap(\"x\") }\ntap(\"y\")", files) as FlowChecker.FlowResult.Invalid
        assertTrue("only `fun` declarations" in stray.message, stray.message)
        // The stored copy of the unit itself is left out when its path is given.
        assertTrue(FlowChecker.checkFlow(common.source, files) is FlowChecker.FlowResult.Invalid)
        assertTrue(FlowChecker.checkFlow(common.source, files, common.path) is FlowChecker.FlowResult.Functions)
    }

    @Test
    fun `lint blocks point taps and dialogs left on, translation literals are advice`() {
        // Dialog dismissal stays on at the end and a coordinate tap is present, so both findings
        // block. The literal "Log in" is one of the translations of shop.login, which only draws
        // advice.
        val result = FlowLintGate.lint(
            "dismissInterruptingDialogs(true)\ntap(120, 480)\ntap(\"Log in\")\ntap(@shop.login)",
            mapOf("shop.login" to listOf("Log in", "Anmelden")),
        )
        assertEquals(2, result.blocking.size)
        // Blocking findings come in this order: dialogs-left-on first, then point-tap.
        assertTrue("[dialogs-left-on]" in result.blocking[0] && "[point-tap]" in result.blocking[1], result.toString())
        assertEquals(1, result.advice.size)
        // The advice names the translation key to use in place of the literal.
        assertTrue("[literal-translation]" in result.advice.single() && "@shop.login" in result.advice.single())
        // Turning dismissal off again before the end leaves no warnings at all.
        val clean = FlowLintGate.lint("dismissInterruptingDialogs(true)\ntap(\"Log in\")\ndismissInterruptingDialogs(false)", emptyMap())
        assertEquals(emptyList<String>(), clean.warnings)
    }

    @Test
    fun `risky flows are raised to CONTROL, plain ones stay`() {
        // This asks for the tier of a call whose source argument is given, starting from RUN, with
        // common as the project's files.
        fun tier(source: String) = McpFlowRiskClassifier.escalateTier(
            buildJsonObject { put("source", JsonPrimitive(source)) }, McpToolTier.RUN, null, listOf(common),
        )
        // A tap and a call to login, whose body only taps, stay at RUN.
        assertEquals(McpToolTier.RUN, tier("tap(\"Log in\")\nlogin(\"a\", \"b\")"))
        // Each of these is raised to CONTROL: a shell step, openLink inside an if, env, reset()
        // through the installApp it inlines, pushFile inside a declaration, and source that does
        // not parse.
        for (risky in listOf(
            "shell(\"pm clear x\")",
            "if (visible(\"x\")) { openLink(\"https://x\") }",
            "env(DYLD_INSERT_LIBRARIES = \"a\")",
            "reset()",
            "fun again() {\n  pushFile(\"a\", \"/sdcard/a\")\n}",
            "tap(",
        )) assertEquals(McpToolTier.CONTROL, tier(risky), risky)
    }
}
