/*
 * Reads flow source into commands with FlowCommandParser. Each test checks the command types and
 * their arguments for the syntax shown in the tool descriptions. It also checks that bad source is
 * refused with a message naming its line, and how the acceptAssertions and lenient options change
 * what is accepted. The last test checks that declared functions become CallCommands with their
 * arguments put in, and that parseDeclarations splits declarations from the other steps.
 */
package app.mcp.tools

import ge.devtool.app.e2e.engine.DismissInterruptingDialogsCommand
import ge.devtool.app.e2e.engine.E2eFlowInput
import ge.devtool.app.e2e.engine.FlowCommandParser
import ge.devtool.app.e2e.engine.SetLanguageCommand
import ge.devtool.app.e2e.engine.UseProfileCommand
import ge.devtool.app.e2e.engine.WaitForValueCommand
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class EngineParserTest {
    /**
     * This wraps the source in an E2eFlowInput. A test can pass a parser built with other options.
     */
    private fun parse(source: String, parser: FlowCommandParser = FlowCommandParser()) =
        parser.parse(E2eFlowInput("t", "t", source))

    @Test
    fun `the tool descriptions' examples read into commands`() {
        val steps = parse(
            """
            // a comment
            use(@profile.staging)
            tap("Log in")
            tap(id("login").index(1))
            tap("Delete".siblingOf("Invoice 42"))
            tap(120, 480)
            if (visible(id("promo_close"))) { tap(id("promo_close")) }
            setLanguage("shop", "de")
            waitForValue(@order, equals = "PAID")
            dismissInterruptingDialogs(true)
            forEach("Red", @shop.blue) {
                tap(it)
            }
            group("retry") {
                tap(@shop.pay)
            } orElse {
                tap("Pay".childOf(id("cart")))
            }
            env(DYLD_INSERT_LIBRARIES = "x.dylib")
            """.trimIndent(),
        )
        // The comment line yields no command. An if, a forEach and a group with orElse each count
        // as one step, whatever their bodies hold.
        assertEquals(
            listOf("use", "tap", "tap", "tap", "tap", "if", "setLanguage", "waitForValue", "dismissInterruptingDialogs", "forEach", "group", "env"),
            steps.map { it.commandType },
        )
        assertEquals("staging", (steps[0] as UseProfileCommand).profile)
        assertEquals(Selector(id = "login", index = 1), ((steps[2] as TapCommand).target as SelectorTarget).selector)
        assertEquals(Selector(text = "Delete", siblingOf = Selector(text = "Invoice 42")), ((steps[3] as TapCommand).target as SelectorTarget).selector)
        assertEquals(PointTarget(120, 480), (steps[4] as TapCommand).target)
        assertEquals(Selector(id = "promo_close"), (steps[5] as IfCommand).visible)
        assertEquals(SetLanguageCommand("shop", "de", 8), steps[6])
        assertEquals(WaitForValueCommand("@order", "PAID", 9), steps[7])
        assertEquals(DismissInterruptingDialogsCommand(true, 10), steps[8])
        val forEach = steps[9] as ForEachCommand
        // @shop.blue is kept as literal selector text, not resolved at parse time.
        assertEquals(listOf(Selector(text = "Red"), Selector(text = "@shop.blue")), forEach.body().map { ((it as TapCommand).target as SelectorTarget).selector })
        val group = steps[10] as GroupCommand
        // The group keeps its label. Its orElse branch holds the single fallback tap.
        assertEquals("retry" to 1, group.label to group.secondaryCommands().size)
        assertEquals(Selector(text = "@shop.pay"), ((group.primaryCommands().single() as TapCommand).target as SelectorTarget).selector)
        // Named arguments of env become entries of the environment map.
        assertEquals(mapOf("DYLD_INSERT_LIBRARIES" to "x.dylib"), (steps[11] as EnvCommand).environment())
    }

    @Test
    fun `bad source is refused with its line`() {
        val cases = mapOf(
            "tap(\"a\")\nlogin()" to "line 2: unknown command 'login'",
            "tap(\"a\") tap(\"b\")" to "line 1: one step per line",
            "tap(\"a)" to "line 1: the string is not closed",
            "if (visible(\"a\")) {\ntap(\"b\")" to "a '{' is not closed",
            "tap(id(\"a\").nearby(\"b\"))" to "unknown selector modifier '.nearby'",
            "tap(name)" to "unknown name 'name'",
            "use(@staging)" to "use takes @profile.<name>",
        )
        for ((source, message) in cases) {
            // Each case must throw IllegalArgumentException. The source is passed as the failure
            // message, so a failing case names itself.
            val error = assertThrows<IllegalArgumentException>(source) { parse(source) }
            assertTrue(error.message!!.contains(message), "$source: ${error.message}")
        }
        // A parser built with acceptAssertions = false refuses assertScreenshot.
        assertThrows<IllegalArgumentException> { parse("assertScreenshot(\"home\")", FlowCommandParser(acceptAssertions = false)) }
        // Lenient reading keeps unknown steps as calls instead of failing.
        assertEquals("call", parse("login()", FlowCommandParser(lenient = true)).single().commandType)
    }

    @Test
    fun `declared functions are called with their arguments and declarations come apart`() {
        val source = """
            fun open(item: String) {
                tap(item)
                shell("am start")
            }
            open("Cart")
        """.trimIndent()
        // The declaration itself is not a step. Only the call remains, and its body has item
        // replaced by "Cart".
        val call = parse(source).single() as CallCommand
        assertEquals(Selector(text = "Cart"), ((call.body().first() as TapCommand).target as SelectorTarget).selector)
        // parseDeclarations returns the declared functions apart from the steps outside them. Here
        // those are the fun and the one call.
        val (declared, outside) = FlowCommandParser().parseDeclarations(E2eFlowInput("t", "t", source))
        assertEquals(listOf("tap", "shell"), (declared.single() as CallCommand).body().map { it.commandType })
        assertEquals(listOf("call"), outside.map { it.commandType })
        // A function that calls itself is refused.
        val error = assertThrows<IllegalArgumentException> { parse("fun f() {\n f()\n}\nf()") }
        assertTrue("calls itself" in error.message!!)
    }
}
