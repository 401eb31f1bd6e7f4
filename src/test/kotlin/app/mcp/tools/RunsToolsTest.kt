/*
 * Drives the run tools end to end against a temporary project and a stub adb whose devices are
 * plain files. Each screen is a hierarchy XML plus a single-colour PNG, and a node's next
 * attribute names the screen that a tap on it leads to. The stub folder is built first and its adb
 * path is put in the devtool.adb system property. Only then are the tools created, so every call
 * reaches the stubs. Tests call tools by name with JSON text and assert on substrings of the reply
 * text. Some also check files the runs write, or the stub's commands.log.
 */
package app.mcp.tools

import ge.devtool.app.git.GitTrust
import ge.devtool.app.plugin.api.mcp.McpContent
import ge.devtool.app.plugin.api.mcp.McpToolResult
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import kotlin.io.path.createTempDirectory
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/**
 * The run tools on a project with units u1 (login, back), u2 (with a picture), u3 (a missing
 * picture), u4 (long) and u5 (login by @shop.login), scenarios s1 (u1, u3, u2), s2 (u1), s3 (u5)
 * and s4 (u4, u1), chain c1 (s2, u1), on two
 * stand-in Android devices ("emu-1" selected) whose home screen's "Log in" leads to "Back".
 */
class RunsToolsTest {
    private val stubs = createTempDirectory("stubs").toFile().apply {
        // The scripts are copied from a relative stubs folder, so the tests must run from the
        // directory that holds it. adb is marked executable because it is started as a program.
        listOf("adb", "stubdevice.py", "inapp_sdk.py").forEach { File("stubs/$it").copyTo(resolve(it)) }
        resolve("adb").setExecutable(true)
        listOf("emu-1", "emu-2").forEach { serial ->
            put("devices/$serial/device.json", """{"model": "Pixel $serial", "screen": "home"}""")
            // Tapping Log in on home leads to welcome, and Back on welcome leads home, so login.ds
            // ends on the screen where it began.
            screen(serial, "home", 0x3366cc, """<node text="Log in" class="b" bounds="[10,10][200,100]" next="welcome"/>""")
            screen(serial, "welcome", 0x33cc66, """<node text="Back" class="b" bounds="[10,10][200,100]" next="home"/>""")
        }
    }
    private val dir = createTempDirectory("project").toFile().apply {
        put("Core/assets/.keep", "")
        put("Core/units/login.ds", "tap(\"Log in\")\ntap(\"Back\")\n")
        put("Core/units/shot.ds", "tap(\"Log in\")\nassertScreenshot(\"welcome\")\ntap(\"Back\")\n")
        put("Core/units/broken.ds", "tap(\"Log in\")\ntap(\"Back\")\nassertScreenshot(\"missing\")\n")
        put("Core/units/long.ds", "tap(\"Missing\")\ntap(\"Missing\")\n")
        put("Core/units/shop.ds", "tap(@shop.login)\ntap(\"Back\")\n")
        put("index.json", """{"units": {"u1": "Core/units/login.ds", "u2": "Core/units/shot.ds", "u3": "Core/units/broken.ds", "u4": "Core/units/long.ds", "u5": "Core/units/shop.ds"}}""")
        put("Core/scenarios/Sign in.json", """{"id": "s1", "name": "Sign in", "flowIds": ["u1", "u3", "u2"]}""")
        put("Core/scenarios/Smooth.json", """{"id": "s2", "name": "Smooth", "flowIds": ["u1"]}""")
        put("Core/scenarios/Shop.json", """{"id": "s3", "name": "Shop", "flowIds": ["u5"]}""")
        put("Core/scenarios/Long.json", """{"id": "s4", "name": "Long", "flowIds": ["u4", "u1"]}""")
        put("translations.json", """{"apps": [{"id": "a1", "name": "Shop", "prefix": "shop", "activeLanguageCode": "de", "languages": [{"code": "en", "name": "English"}, {"code": "de", "name": "Deutsch"}], "keys": [{"key": "login", "values": {"en": "Log in", "de": "Anmelden"}}]}]}""")
        put("Core/chains/Main.json", """{"id": "c1", "name": "Main", "slots": ["s2", "flow::u1"]}""")
    }
    /**
     * Property initializers run in declaration order, so stubs and dir already exist here. The adb
     * property is set before TestProgram.tools builds the tools.
     */
    private val tools = run {
        System.setProperty("devtool.adb", stubs.resolve("adb").path)
        TestProgram.tools(dir)
    }

    private fun File.put(path: String, text: String) = resolve(path).apply { parentFile.mkdirs() }.writeText(text)

    private fun File.screen(serial: String, name: String, color: Int, nodes: String) {
        put("devices/$serial/screens/$name.xml", """<hierarchy><node package="app.shop" class="f" bounds="[0,0][400,800]">$nodes</node></hierarchy>""")
        // A 40 by 80 image filled with one colour, so two screens' pictures differ only by colour.
        val image = BufferedImage(40, 80, BufferedImage.TYPE_INT_RGB).apply { for (x in 0 until 40) for (y in 0 until 80) setRGB(x, y, color) }
        ImageIO.write(image, "png", resolve("devices/$serial/screens/$name.png"))
    }

    private fun McpToolResult.text() = (content.first() as McpContent.Text).text

    private fun call(name: String, args: String): String = TestProgram.call(tools, name, args).text()

    /** The report of [runId] once it contains [text], polled for up to 5 s. */
    private fun awaitReport(runId: String, text: String): String {
        val deadline = System.currentTimeMillis() + 5_000
        while (true) {
            val report = call("get_run_report", """{"runId": "$runId"}""")
            if (report.contains(text)) return report
            assertTrue(System.currentTimeMillis() < deadline, report)
            Thread.sleep(100)
        }
    }

    @Test
    fun `run_flow runs a saved flow, a failing one, a draft and a screenshot update`() {
        assertTrue(call("run_flow", """{"flowId": "u1"}""").contains("\"status\": \"PASSED\""))
        // u3 fails at its third step because no picture named missing was ever saved. The reply
        // then carries an image as well as the text.
        val failed = TestProgram.call(tools, "run_flow", """{"flowId": "u3"}""")
        val text = failed.text()
        assertTrue(text.contains("\"status\": \"FAILED\"") && text.contains("step 3 ❌ No saved picture 'missing'"), text)
        assertTrue(failed.content.any { it is McpContent.Image })
        assertTrue(call("run_flow", """{"source": "tap(\"Log in\")\ntap(\"Back\")"}""").contains("PASSED"))
        // With updateScreenshots the run saves the picture under screenshots/android/<model>/<unit
        // file>/<name>.png. Its model Pixel emu-1 appears with an underscore, Pixel_emu-1.
        assertTrue(call("run_flow", """{"flowId": "u2", "updateScreenshots": true}""").contains("PASSED"))
        assertTrue(File(dir, "screenshots/android/Pixel_emu-1/shot.ds/welcome.png").isFile)
        // The second run of u2 compares against the picture just saved and passes.
        assertTrue(call("run_flow", """{"flowId": "u2"}""").contains("PASSED"))
        assertTrue(call("get_run_report", """{"runId": "u3"}""").contains("No saved picture"))
        // An unknown runId lists the unit runs made so far in the order they ran.
        assertTrue(call("get_run_report", """{"runId": "nope"}""").contains("unit runs: u1, u3, __editor_run__, u2"))
        val history = call("get_run_history", """{"flowId": "u2"}""")
        assertTrue(history.contains("pass rate: 2/2 (100%)") && history.contains("verdict: passing"), history)
    }

    @Test
    fun `run history carries the commit of a trusted repository only`() {
        // Makes a repository with one empty commit on main. The identity is passed with -c, so no
        // global git configuration is needed.
        for (args in listOf(listOf("init", "-q", "-b", "main"), listOf("-c", "user.name=T", "-c", "user.email=t@example.com", "commit", "-q", "--allow-empty", "-m", "first"))) {
            ProcessBuilder(listOf("git") + args).directory(dir).start().waitFor()
        }
        call("run_flow", """{"flowId": "u1"}""")
        GitTrust.trust(dir)
        call("run_flow", """{"flowId": "u1"}""")
        val history = call("get_run_history", """{"flowId": "u1"}""")
        // Both runs are in history, but only the run made after GitTrust.trust records the branch,
        // so @main appears exactly once.
        assertEquals(1, Regex("@main").findAll(history).count(), history)
    }

    @Test
    fun `the executor runs blocks, references, languages and shell steps`() {
        // The dev profile gives @label the value Log in. The translations file is replaced so that
        // the active language en maps shop.go to Back.
        dir.put("param-profiles.json", """{"profiles": [{"id": "p1", "name": "dev", "keys": ["label"], "params": {"label": "Log in"}}]}""")
        dir.put("translations.json", """{"apps": [{"id": "a1", "name": "Shop", "prefix": "shop", "activeLanguageCode": "en", "keys": [{"key": "go", "values": {"en": "Back", "de": "Log in"}}]}]}""")
        val source = listOf(
            "use(@profile.dev)", "tap(@label)", "if (visible(\"Log in\")) { tap(\"Log in\") }",
            "group { assertScreenshot(\"x\") } orElse { tap(@shop.go) }", "setLanguage(\"shop\", \"de\")",
            "forEach(\"a\") { tap(@shop.go) }", "shell(\"dumpsys window\")", "openLink(\"https://shop.example/a\")", "tap(\"Back\")",
        ).joinToString("\n")
        val report = call("run_flow", JsonObject(mapOf("source" to JsonPrimitive(source))).toString())
        // assertScreenshot("x") fails for lack of a saved picture, so its group gives way to the
        // orElse branch, which the report mentions.
        assertTrue(report.contains("PASSED") && report.contains("its orElse steps run"), report)
        val log = stubs.resolve("devices/emu-1/commands.log").readLines()
        // Four taps: Log in through @label. The if is skipped because welcome has no Log in. Back
        // from orElse. Log in inside forEach, after setLanguage switched shop.go to de. The final
        // Back.
        assertEquals(4, log.count { it.startsWith("shell input tap") })
        assertTrue("shell 'dumpsys window'" in log && log.any { "android.intent.action.VIEW -d" in it }, log.toString())
        // A reference that the active profile has no value for fails the run, and the message
        // names both.
        assertTrue(call("run_flow", """{"source": "use(@profile.dev)\ntap(@nope)"}""").contains("@nope has no value in param profile 'dev'"))
    }

    @Test
    fun `stop_run stops a long flow at its next screen read`() {
        // u4 taps a text that no screen has, so with a 1000 ms timeout the call returns while the
        // run is still going.
        assertTrue(call("run_flow", """{"flowId": "u4", "timeoutMs": 1000}""").contains("is still running"))
        assertEquals("Stop requested for 'u4'.", call("stop_run", """{"runId": "u4"}"""))
        awaitReport("u4", "STOPPED")
        // A second stop finds the run already ended and says so.
        assertEquals("Run 'u4' is not running.", call("stop_run", """{"runId": "u4"}"""))
    }

    @Test
    fun `a scenario starts in its bound language`() {
        // The bound language en makes @shop.login resolve to Log in. The file's active language de
        // would give Anmelden, which no stub screen shows.
        call("bind_run_settings", """{"scenarioId": "s3", "language": "en", "translationApp": "shop"}""")
        val report = call("run_scenario", """{"scenarioId": "s3"}""")
        assertTrue(report.contains("\"status\": \"PASSED\""), report)
    }

    @Test
    fun `setLanguage takes a language's name`() {
        // English is the language's name from translations.json, not its code en.
        val source = "setLanguage(\"shop\", \"English\")\ntap(@shop.login)\ntap(\"Back\")"
        val report = call("run_flow", JsonObject(mapOf("source" to JsonPrimitive(source))).toString())
        assertTrue(report.contains("PASSED"), report)
    }

    @Test
    fun `stop_run by a unit's flowId stops the scenario running it`() {
        assertTrue(call("run_scenario", """{"scenarioId": "s4", "timeoutMs": 1000}""").contains("is still running"))
        // The stop is addressed to unit u4, yet it ends scenario s4 as a whole, so u1 after it is
        // reported NOT_RUN.
        assertEquals("Stop requested for 'u4'.", call("stop_run", """{"runId": "u4"}"""))
        assertTrue(awaitReport("s4", "\"status\": \"STOPPED\"").contains("\"status\": \"NOT_RUN\""))
    }

    @Test
    fun `run_scenario and run_chain report units and slots, and their history`() {
        val scenario = call("run_scenario", """{"scenarioId": "s1"}""")
        // s1 fails at u3, and u2 after it is reported NOT_RUN.
        assertTrue(scenario.contains("\"status\": \"FAILED\"") && scenario.contains("\"status\": \"NOT_RUN\""), scenario)
        assertTrue(call("get_run_report", """{"runId": "s1"}""").contains("\"unit\": \"broken\""))
        val chain = call("run_chain", """{"chainId": "c1"}""")
        assertTrue(chain.contains("\"slot\": \"scenario: Smooth\"") && chain.contains("\"slot\": \"unit: login\""), chain)
        assertTrue(call("get_run_report", """{"runId": "c1"}""").contains("\"chain\": \"Main\""))
        // The latest u1 report comes from the chain's second slot, so its path carries _c1/02_u1.
        assertTrue(call("get_run_report", """{"runId": "u1"}""").contains("_c1/02_u1"))
        assertTrue(call("get_run_history", """{"scenarioId": "s1"}""").contains("FAILED | ") )
        assertTrue(call("get_run_history", """{"chainId": "c1"}""").contains("verdict: passing"))
    }

    @Test
    fun `run_regression splits SAME, BALANCED and MANUAL across devices, retries and fails fast`() {
        call("set_regression", """{"items": [{"scenarioId": "s2"}, {"chainId": "c1"}]}""")
        val same = call("run_regression", """{"split": "same"}""")
        // same runs both items on both devices. Each device runs s2 and c1, two units or slots
        // passing, for four in all.
        assertTrue(same.contains("\"passed\": 4") && same.contains("\"serial\": \"emu-2\""), same)
        val balanced = call("run_regression", """{"split": "balanced"}""")
        // balanced spreads the two items across the devices, so each runs once.
        assertTrue(balanced.contains("\"passed\": 2"), balanced)
        val manual = call("run_regression", """{"split": "manual", "assignments": {"emu-2": ["s2"]}}""")
        // The manual assignment runs only s2, only on emu-2.
        assertTrue(manual.contains("\"passed\": 1") && !manual.contains("emu-1"), manual)
        call("set_regression", """{"items": [{"scenarioId": "s1"}, {"scenarioId": "s2"}]}""")
        val failFast = call("run_regression", """{"split": "same", "devices": ["emu-1"], "retries": 1, "failFast": true}""")
        // s1 fails, is retried once for two attempts, and failFast stops the run before s2, which
        // counts as not run.
        assertTrue(failFast.contains("\"attempts\": 2") && failFast.contains("\"stoppedAfter\"") && failFast.contains("\"notRun\": 1"), failFast)
        call("run_preset", """{"action": "save", "name": "Both", "split": "same", "devices": [{"platform": "android", "any": 2}]}""")
        // The saved preset takes any two Android devices with the same split, so the failing s1
        // fails once on each.
        assertTrue(call("run_regression", """{"preset": "Both"}""").contains("\"failed\": 2"))
    }

    @Test
    fun `list_screenshots and delete_unused_screenshots find and remove unused pictures`() {
        // Picture files need only exist here. Their content is the text png, and Pixel is the
        // model folder.
        dir.put("screenshots/android/Pixel/shot.ds/welcome.png", "png")
        dir.put("screenshots/android/Pixel/gone.ds/old.png", "png")
        val listed = call("list_screenshots", """{}""")
        // old sits under gone.ds, which no unit file matches, so it is the one unused picture.
        assertTrue(listed.contains("2 saved picture(s), 1 unused.") && listed.contains("old · android/Pixel"), listed)
        dir.put("Core/units/odd.ds", "assertScreenshot(\"old\")\nmissing()\n")
        // While odd.ds exists, naming old and calling an unknown function, the tool deletes
        // nothing.
        assertTrue(call("delete_unused_screenshots", """{}""").contains("Deleted nothing"))
        assertTrue(File(dir, "Core/units/odd.ds").delete() && File(dir, "screenshots/android/Pixel/gone.ds/old.png").isFile)
        assertTrue(call("delete_unused_screenshots", """{}""").contains("Deleted 1 unused saved picture."))
        // Deleting the last picture in gone.ds removes the emptied folder as well.
        assertFalse(File(dir, "screenshots/android/Pixel/gone.ds").exists())
        assertTrue(File(dir, "screenshots/android/Pixel/shot.ds/welcome.png").isFile)
    }

    @Test
    fun `list_screenshots reads a functions unit through the flows that call it, with no error`() {
        // helpers.ds only defines a function that takes a picture name. caller.ds passes home, so
        // home.png under caller.ds counts as used and the functions unit gives no read error.
        dir.put("Core/units/helpers.ds", "fun shoot(name: String) {\n    assertScreenshot(name)\n}\n")
        dir.put("Core/units/caller.ds", "shoot(\"home\")\n")
        dir.put("screenshots/android/Pixel/caller.ds/home.png", "png")
        val listed = call("list_screenshots", """{}""")
        assertTrue(listed.contains("1 saved picture(s), 0 unused.") && !listed.contains("Couldn't read"), listed)
    }
}
