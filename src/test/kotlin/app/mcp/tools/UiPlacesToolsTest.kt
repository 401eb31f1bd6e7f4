/*
 * Starts the program with its main window shown and drives that window through the ui_* tools,
 * checking reply texts and lines of the ui_tree listing. UiProgram.start sets a temp
 * `devtool.home` and the unasked tier before building the tool list, and the `@AfterEach` clears
 * that tier property. `call` returns all text parts without checking the error flag, while `error`
 * asserts it. Tests that start something in the background poll ui_state or ui_tour_status with
 * sleeps until the expected text shows.
 */
package app.mcp.tools

import ge.devtool.app.plugin.api.mcp.McpContent
import ge.devtool.app.plugin.api.mcp.McpTool
import ge.devtool.app.plugin.api.mcp.McpToolResult
import ge.devtool.app.ui.MainWindow
import java.io.File
import javax.swing.AbstractButton
import javax.swing.SwingUtilities
import kotlin.concurrent.thread
import kotlin.io.path.createTempDirectory
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** The window's places and the ui_* steps on a project with units login and pay, scenario Login and chain Main. */
class UiPlacesToolsTest {
    private val dir = createTempDirectory("project").toFile().apply {
        fun put(path: String, text: String) = File(this, path).apply { parentFile.mkdirs() }.writeText(text)
        put("Core/assets/.keep", "")
        // 80 one-line taps give the unit's source enough text to scroll in the first test.
        put("Core/units/login.ds", (1..80).joinToString("") { "tap(id(\"field$it\"))\n" })
        put("Core/units/pay.ds", "tap(id(\"pay\"))\n")
        put("index.json", """{"units": {"u1": "Core/units/login.ds", "u2": "Core/units/pay.ds"}}""")
        put("Core/scenarios/Login.json", """{"id": "s1", "name": "Login", "flowIds": ["u1", "u2"]}""")
        put("Core/chains/Main.json", """{"id": "c1", "name": "Main", "slots": ["s1", "flow::u2"]}""")
    }
    /**
     * Building the tool list also shows the main window over this project.
     */
    private val tools = UiProgram.start(dir)

    private fun call(tool: String, args: String = "{}") = UiProgram.text(TestProgram.call(tools, tool, args))

    private fun error(tool: String, args: String) = TestProgram.call(tools, tool, args).also { assertTrue(it.isError, tool) }.let(UiProgram::text)

    /** The lines of ui_tree, without the note that marks them as the window's text. */
    private fun tree(scope: String? = null, args: String = if (scope == null) "{}" else """{"scope":"$scope"}""") =
        call("ui_tree", args).lines().drop(2).dropLast(1).joinToString("\n")

    @AfterEach
    fun unaskedTier() {
        System.clearProperty("devtool.mcpUnaskedTier")
    }

    @Test
    fun `destinations, navigate, tree, scroll, state and screenshots show the project's places`() {
        // Places are listed as id, then title, in the order checked here.
        assertEquals(
            "home — Home\nunit:login — Unit login\nunit:pay — Unit pay\nscenario:Login — Scenario Login\nchain:Main — Chain Main\n" +
                "settings:appearance — Settings: Appearance\nsettings:mcp — Settings: MCP\nsettings:devices — Settings: Devices\nsettings:git — Settings: Git trust",
            call("ui_destinations"),
        )
        assertTrue(call("ui_navigate", """{"to":"scenario:Login","reason":"see the steps"}""").startsWith("Done: navigate:scenario:Login."))
        // The scenario page numbers its steps by kind and name.
        assertTrue("label \"1. unit login\"" in tree("page") && "label \"2. unit pay\"" in tree("page"))
        call("ui_navigate", """{"to":"chain:Main","reason":"see the slots"}""")
        assertTrue("label \"1. scenario Login\"" in tree("page") && "label \"2. unit pay\"" in tree("page"))
        assertEquals("No place nowhere. Call ui_destinations to see the ids.", error("ui_navigate", """{"to":"nowhere","reason":"r"}"""))

        call("ui_navigate", """{"to":"unit:login","reason":"read the source"}""")
        val source = tree("unit.source")
        // The textarea's text shows the source lines joined by spaces.
        assertTrue(source.startsWith("[unit.source] textarea \"tap(id(\"field1\")) tap(id(\"field2\"))"), source)
        assertTrue(call("ui_scroll", """{"target":"unit.source","direction":"down","amount":5,"reason":"read on"}""").startsWith("Done: scroll unit.source."))
        // Compares the position after "@" in the tree line before and after scrolling.
        assertFalse(tree("unit.source").substringAfter("@").substringBefore(" ") == source.substringAfter("@").substringBefore(" "))

        val state = call("ui_state")
        // One window, index 0, at 900x600, with nothing open over it.
        assertTrue(state.startsWith("Windows: 0: JFrame 900x600\nOpen dialogs and popups: none\n"), state)
        val interactive = tree(args = """{"interactiveOnly":true}""").lines()
        // With interactiveOnly, every line is clickable or an input.
        assertTrue(interactive.all { "clickable" in it || "input" in it } && interactive.any { "[nav.unit:pay] button" in it })
        assertTrue("No element nope. Call ui_tree without scope to see the ids." in error("ui_tree", """{"scope":"nope"}"""))
        val shot = TestProgram.call(tools, "ui_screenshot", """{"target":"nav","scale":2}""").content
        // Scale 2 doubles the nav's 220 px width (the navWidth token below) to 440 px. The second
        // content part is the caption.
        assertEquals("440x1128 px · window 0 · nav", (shot[1] as McpContent.Text).text)
        assertEquals("No window 3: call ui_state to see the windows.", error("ui_screenshot", """{"window":3}"""))
    }

    @Test
    fun `click, type, key and hover act on the window, and destructive and user-only steps are refused`() {
        // Typing "sett" leaves just the four settings places and hides home.
        assertTrue(call("ui_type", """{"target":"nav.filter","text":"sett","reason":"find settings"}""").startsWith("Done: type nav.filter."))
        assertEquals(4, tree("nav.places").lines().count { "[nav.settings:" in it })
        assertFalse("nav.home" in tree("nav.places"))
        call("ui_key", """{"keys":"Backspace","reason":"widen the filter"}""")
        // Backspace in the field removes one character, leaving "set".
        assertTrue(tree("nav.filter").startsWith("[nav.filter] textfield \"set\""), tree("nav.filter"))
        // Tab moves focus to the first remaining place, and the reply names the focused element.
        assertEquals("Done: key. Focus: [nav.settings:appearance] button \"Settings: Appearance\".", call("ui_key", """{"keys":"Tab","reason":"leave the field"}"""))
        // Focus is now on a button, so Backspace is refused.
        assertTrue(error("ui_key", """{"keys":"Backspace","reason":"r"}""").startsWith("Backspace, Delete and undo outside a text field"))

        assertTrue(call("ui_click", """{"target":"nav.settings:appearance","reason":"open appearance"}""").startsWith("Done: click"))
        call("ui_click", """{"target":"settings.theme.glass","reason":"try glass"}""")
        // The theme is read from WindowSettings, so a click in the window changes that setting.
        assertEquals(ThemeChoice.GLASS, WindowSettings.theme)
        // The reset button counts as destructive and runs only when allowDestructive is true.
        assertEquals(
            "button \"Reset appearance\" looks destructive (reset): pass allowDestructive true only when the user asked for it.",
            error("ui_click", """{"target":"settings.appearance.reset","reason":"undo my change"}"""),
        )
        call("ui_click", """{"target":"settings.appearance.reset","allowDestructive":true,"reason":"undo my change"}""")
        assertEquals(ThemeChoice.UNSET, WindowSettings.theme)

        call("ui_navigate", """{"to":"settings:mcp","reason":"show MCP settings"}""")
        // The MCP settings page refuses clicks with this message.
        assertEquals("The MCP settings are the user's: ask the user to change them.", error("ui_click", """{"target":"settings.mcp.read","reason":"r"}"""))
        call("ui_hover", """{"target":"nav.filter","reason":"see its tooltip"}""")
        // Polls ui_state up to 100 times, 100 ms apart, until the tooltip appears.
        val tooltip = (1..100).asSequence().map { Thread.sleep(100); call("ui_state") }.firstOrNull { "tooltip \"Filter places\"" in it }
        assertTrue(tooltip != null)
        // Navigating closes the open tooltip and the reply says so.
        assertEquals("Done: navigate:home. Closed tooltip \"Filter places\".", call("ui_navigate", """{"to":"home","reason":"leave the tooltip"}"""))
        assertTrue("Open dialogs and popups: none\n" in call("ui_state"))
    }

    @Test
    fun `top navigation shows every place whole above its scrollbar, and a click on one works`() {
        call("ui_window", """{"navigation":"top","reason":"see the places on top"}""")
        call("ui_click", """{"target":"nav.chain:Main","reason":"open the chain"}""")
        assertTrue("label \"Chain Main\"" in tree("page"))
        // Captures each button's id, y position and height from lines of the form `[id] button ...
        // @x,y WxH`.
        val buttons = tree("nav").lines().mapNotNull { Regex("""\[(\S+)] button .*@\d+,(\d+) \d+x(\d+)""").find(it)?.groupValues }
        val (places, bar) = buttons.partition { it[1].startsWith("nav.") }
        // Every scrollbar button starts at or below the bottom edge of the lowest place button.
        assertTrue(bar.isNotEmpty() && bar.minOf { it[2].toInt() } >= places.maxOf { it[2].toInt() + it[3].toInt() }, tree("nav"))
        assertTrue(Regex("""\[nav.filter] .*@\d+,\d+ (\d+)x""").find(tree("nav"))!!.groupValues[1].toInt() >= 100, tree("nav"))
    }

    @Test
    fun `the design tour writes its bundle and reports its progress`() {
        assertTrue(error("ui_tour", """{"only":["lobby"],"reason":"mockups"}""").startsWith("No feature or area lobby"))
        // Two themes × two areas give the 4 features checked below.
        assertTrue(call("ui_tour", """{"themes":["dark","light"],"only":["home","unit"],"reason":"mockups"}""").startsWith("Tour started"))
        // Polls up to 900 times, 100 ms apart. `first` throws if the tour never finishes.
        val status = (1..900).asSequence().map { Thread.sleep(100); call("ui_tour_status") }.first { it.startsWith("Tour finished") }
        assertTrue(status.startsWith("Tour finished: 4/4 done, 4 captured, 0 skipped. Bundle: "), status)
        val bundle = File(status.substringAfter("Bundle: "))
        val manifest = Json.parseToJsonElement(File(bundle, "manifest.json").readText()).jsonObject
        assertEquals(4, manifest.getValue("features").jsonArray.size)
        assertTrue("unit.source" in File(bundle, "light/unit.elements.txt").readText())
        val (one, two) = listOf("dark/home@1x.png", "dark/home@2x.png").map { javax.imageio.ImageIO.read(File(bundle, it)) }
        // The @2x capture is exactly twice the @1x capture in each dimension.
        assertEquals(one.width * 2 to one.height * 2, two.width to two.height)
        assertTrue("\"navWidth\": 220.0" in File(bundle, "tokens.json").readText())
    }
}

/** The program as Main starts it: the tool list on a project and the main window shown; every tier runs unasked. */
internal object UiProgram {
    fun start(projectDir: File? = createTempDirectory("project").toFile()): List<McpTool> {
        System.setProperty("devtool.home", createTempDirectory("home").toString())
        System.setProperty("devtool.mcpUnaskedTier", "DESTRUCTIVE")
        val state = AppState(projectDir)
        return ProgramTools.all(state, ProjectContext(state)).also { MainWindow.show(state) }
    }

    /**
     * Keeps only the text parts of a result, skipping images, one per line.
     */
    fun text(result: McpToolResult) = result.content.filterIsInstance<McpContent.Text>().joinToString("\n") { it.text }

    /**
     * Runs the block on the event dispatch thread and waits for it. The value is captured in a
     * local, and the cast lets it return a nullable T.
     */
    fun <T> onEdt(block: () -> T): T {
        var value: T? = null
        SwingUtilities.invokeAndWait { value = block() }
        @Suppress("UNCHECKED_CAST")
        return value as T
    }

    /** Presses [button] in the next approval prompt once it shows, as the user would. */
    fun answer(button: String) = thread(isDaemon = true) {
        repeat(1200) {
            Thread.sleep(50)
            val pressed = onEdt {
                // Returns false if no approval prompt is open yet, so the loop tries again.
                val prompt = UiTreeSource.snapshot().firstOrNull { it.id == BlockReasons.APPROVAL } ?: return@onEdt false
                // Finds the button with the given text in the same prompt by its index. `first`
                // throws if that prompt has no such button.
                val id = UiTreeSource.snapshot().first { it.index == prompt.index && it.text == button }.id!!
                (UiTreeSource.find(id)!!.second as AbstractButton).doClick()
                true
            }
            if (pressed) return@thread
        }
    }
}
