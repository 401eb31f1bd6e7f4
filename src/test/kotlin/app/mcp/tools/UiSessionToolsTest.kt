/*
 * Tests the UI session tools by calling them by name on a program started with UiProgram.start and
 * checking the text, images and errors they return. The first test covers the read-only tools,
 * ui_window changing the shared WindowSettings, and the dev-build tools refusing without touching
 * GateOverrides. The second test sets the unasked tier to RUN, so steps raise a prompt that
 * UiProgram.answer replies to. It then follows one session from a rejected step, to an allowed
 * click, to the user pressing Stop. The audit log must then hold both the agent's step and the
 * user's stop.
 */
package app.mcp.tools

import ge.devtool.app.storage.AppHome
import java.io.ByteArrayInputStream
import java.time.Duration
import java.util.Base64
import javax.imageio.ImageIO
import ge.devtool.app.plugin.api.mcp.McpContent
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTimeoutPreemptively
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class UiSessionToolsTest {
    @AfterEach
    fun unaskedTier() {
        // The second test sets this property without a try/finally, so clearing it here keeps each
        // test on the default tier.
        System.clearProperty("devtool.mcpUnaskedTier")
    }

    @Test
    fun `features, tokens and the window's look, and the dev-build tools refuse`() {
        val tools = UiProgram.start(null)
        val features = UiProgram.text(TestProgram.call(tools, "ui_features", "{}")).lines()
        // ui_features returns one line per feature, so the line count must match the feature list.
        assertEquals(ToolFeatures.features().size, features.size)
        assertTrue("settings.mcp [settings] MCP — landmark page.settings:mcp; \"Settings: MCP\" in the places list" in features)
        val tokens = UiProgram.text(TestProgram.call(tools, "ui_design_tokens", "{}"))
        assertTrue(tokens.startsWith("dark:\n  background #FF1E1F22\n") && "  navWidth 220.0" in tokens, tokens)

        val done = TestProgram.call(tools, "ui_window", """{"theme":"dark","navigation":"top","size":"compact","reason":"screenshots"}""")
        assertEquals("Done: theme dark, navigation top, compact.", UiProgram.text(done))
        // ui_window writes straight into the shared WindowSettings, which the test reads back.
        assertEquals(ThemeChoice.DARK to NavChoice.TOP, WindowSettings.theme to WindowSettings.navigation)
        val shot = TestProgram.call(tools, "ui_screenshot", """{"scale":2}""").content.first() as McpContent.Image
        val image = ImageIO.read(ByteArrayInputStream(Base64.getDecoder().decode(shot.data)))
        // The window is compact, its navigation on top, and the page drawn in the dark background.
        assertEquals(1920 to 1440, image.width to image.height)
        // At scale 2 the compact window of 960x720 becomes 1920x1440, and a pixel near the
        // bottom-right corner must carry the dark background colour that ui_design_tokens
        // reported.
        assertEquals(0xFF1E1F22.toInt(), image.getRGB(1800, 1300))
        // The tree gives the nav panel 960 wide, which is the unscaled width of the 1920-pixel
        // screenshot.
        assertTrue("[nav] panel @0,36 960x" in UiProgram.text(TestProgram.call(tools, "ui_tree", """{"scope":"nav"}""")))
        // An unknown theme comes back as an error result rather than an exception.
        assertTrue(TestProgram.call(tools, "ui_window", """{"theme":"pink","reason":"r"}""").isError)

        // Each call gives a reason, so a refusal here comes from the dev-build check and not from
        // a missing reason.
        for ((tool, args) in listOf(
            "ui_simulate" to """{"state":"licence","reason":"r"}""",
            "ui_plan" to """{"plan":"real","reason":"r"}""",
            "ui_gates" to """{"killSwitch":true,"reason":"r"}""",
            "ui_preset" to """{"preset":"reset","reason":"r"}""",
        )) {
            val refused = TestProgram.call(tools, tool, args)
            assertTrue(refused.isError && "only available in the dev build" in UiProgram.text(refused), tool)
        }
        // GateState() is the default state, so none of the refused calls may have changed the
        // overrides.
        assertEquals(GateState(), GateOverrides.state.value)
    }

    @Test
    fun `steps need a reason before the session, an allowed session, and stop when the user presses Stop`() {
        val tools = UiProgram.start(null)
        System.setProperty("devtool.mcpUnaskedTier", "RUN")
        // assertTimeoutPreemptively runs the block on another thread and aborts it after 90
        // seconds, failing the test.
        assertTimeoutPreemptively(Duration.ofSeconds(90)) {
            // A reason of only a space counts as missing and is rejected before anything is asked.
            val noReason = TestProgram.call(tools, "ui_key", """{"keys":"Tab","reason":" "}""")
            assertEquals("reason is required: say what this step is for.", UiProgram.text(noReason))
            // A non-numeric amount is rejected with its own message.
            val typed = TestProgram.call(tools, "ui_scroll", """{"target":"nav.places","direction":"down","amount":"lots","reason":"r"}""")
            assertEquals("amount must be a whole number.", UiProgram.text(typed))

            // The answer is set before the click that raises the prompt.
            UiProgram.answer("Allow")
            val allowed = TestProgram.call(tools, "ui_click", """{"target":"nav.settings:git","reason":"see git trust"}""")
            assertTrue(UiProgram.text(allowed).startsWith("Done: click nav.settings:git."), UiProgram.text(allowed))
            // While the session runs, the banner shows the step's reason after "Agent: ".
            assertTrue("[banner.reason] label \"Agent: see git trust\"" in UiProgram.text(TestProgram.call(tools, "ui_tree", "{}")))

            // The Stop button is pressed on the Swing event thread, and find returns a pair whose
            // second part is the component.
            UiProgram.onEdt { (UiTreeSource.find("banner.stop")!!.second as javax.swing.JButton).doClick() }
            // With Deny as the answer, a fresh prompt could not allow the next click either, and
            // the error must name the stop.
            UiProgram.answer("Deny")
            val stopped = TestProgram.call(tools, "ui_click", """{"target":"nav.home","reason":"go home"}""")
            assertTrue(stopped.isError && "The user stopped the session" in UiProgram.text(stopped), UiProgram.text(stopped))
            // Stopping the session takes its reason off the banner.
            assertFalse("banner.reason" in UiProgram.text(TestProgram.call(tools, "ui_tree", "{}")))
        }
        val audit = AppHome.file("audit.log").readText()
        assertTrue("MCP ui_click nav.settings:git reason: see git trust" in audit && "USER ui_stop" in audit, audit)
    }
}
