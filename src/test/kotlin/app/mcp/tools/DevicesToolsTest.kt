/*
 * Exercises the device tools get_screen, find_elements and check_driver through the program's tool
 * list, against the stub devices that DevicesStub copies into a per-test folder. Each test first
 * builds a DevicesStub, which points the adb and iOS system properties at wrapper scripts, and
 * only then builds the tool list with TestProgram.tools(). Tools are called with JSON argument
 * strings, and the assertions check the joined text of each result. Some tests change the copied
 * device files, or remove a forward through the stub adb, before calling check_driver. They then
 * check how it reports and repairs the forward.
 */
package app.mcp.tools

import ge.devtool.app.plugin.api.mcp.McpContent
import java.io.File
import java.util.Base64
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** get_screen and check_driver through the program's tool list, on the stand-in devices of stubs/. */
class DevicesToolsTest {
    /**
     * JUnit injects a fresh directory for each test. Device files copied there can be edited
     * without touching stubs/devices.
     */
    @TempDir
    lateinit var dir: File

    /**
     * This serial must name a folder under stubs/devices, since DevicesStub copies that folder by
     * name.
     */
    private val android = "emulator-5554"
    /**
     * This is the appId that check_driver is asked about. The stub device reports this package in
     * its probe answer.
     */
    private val app = "com.example.shop"

    @Test
    fun `get_screen lists the Android screen's elements, and the screenshot on request`() {
        // The stub comes before the tool list, so the adb and iOS properties already point at the
        // wrapper scripts when the tools are built.
        val stub = DevicesStub(dir, android)
        val tools = TestProgram.tools()
        val plain = TestProgram.call(tools, "get_screen", "{}")
        assertTrue("Button text=\"Log in\" id=com.example.shop:id/login bounds=[48,1000][1032,1120] clickable" in plain.text, plain.text)
        // Without includeScreenshot the result holds exactly one content item, the element list,
        // and no image.
        assertEquals(1, plain.content.size)
        // With includeScreenshot the image is expected as the last content item, after the text.
        val image = TestProgram.call(tools, "get_screen", """{"includeScreenshot":true}""").content.last() as McpContent.Image
        // The image data is base64. Decoded, it must equal, byte for byte, the home.png in the
        // copied device folder.
        assertArrayEquals(File(stub.devices, "$android/screens/home.png").readBytes(), Base64.getDecoder().decode(image.data))
    }

    @Test
    fun `get_screen reads an iOS screen through the automation runner`() {
        // Only the iOS simulator folder is copied, so the device selected is the iOS one.
        DevicesStub(dir, "ios-sim-1")
        val result = TestProgram.call(TestProgram.tools(), "get_screen", "{}")
        assertTrue("TextField id=search placeholder=\"Search\" bounds=[16,110][377,154] focused" in result.text, result.text)
        assertTrue("Button text=\"Log in\" id=login bounds=[16,400][377,450]" in result.text, result.text)
    }

    @Test
    fun `get_screen refuses without a selected device`() {
        // No serials are given, so the devices folder is created empty and no device can be
        // selected.
        DevicesStub(dir)
        val result = TestProgram.call(TestProgram.tools(), "get_screen", "{}")
        assertTrue(result.isError)
        assertEquals("No device is selected in Dev Scenario. Call list_devices.", result.text)
    }

    @Test
    fun `find_elements lists the matches with their bounds and the one tap picks`() {
        DevicesStub(dir, android)
        // A bare quoted string is a text selector. With two matches, tap picks #0 and taps the
        // centre of its bounds [760,320][1032,420]: ((760+1032)/2, (320+420)/2) = (896, 370).
        val tools = TestProgram.call(TestProgram.tools(), "find_elements", """{"selector":"\"Pay\""}""").text
        assertTrue("2 elements match \"Pay\". tap would tap #0 at (896, 370)." in tools, tools)
        // The match that tap would use is marked with an arrow. The other matches are indented
        // with two spaces.
        assertTrue("→ #0 Button text=\"Pay\" id=com.example.shop:id/pay bounds=[760,320][1032,420]" in tools, tools)
        assertTrue("  #1 Button text=\"Pay\" id=com.example.shop:id/pay_later bounds=[48,2600][1032,2700]" in tools, tools)
        // The same selector with .index(1) is expected to report that index 1 is past the last
        // tappable match.
        val second = TestProgram.call(TestProgram.tools(), "find_elements", """{"selector":"\"Pay\".index(1)"}""").text
        assertTrue("index 1 is past the last tappable match" in second, second)
        // The regex alternation matches both "Coffee beans" and "Pay". With index(1) the arrow
        // moves to #1, and #0 is still listed.
        val indexed = TestProgram.call(TestProgram.tools(), "find_elements", """{"selector":"textRegex(\"Coffee.*|Pay\").index(1)"}""").text
        assertTrue("  #0 TextView text=\"Coffee beans\"" in indexed && "→ #1 Button text=\"Pay\"" in indexed, indexed)
    }

    @Test
    fun `find_elements suggests similar texts when nothing matches, and refuses a bad selector`() {
        DevicesStub(dir, android)
        val tools = TestProgram.tools()
        val none = TestProgram.call(tools, "find_elements", """{"selector":"\"Coffee cup\""}""").text
        // When nothing matches, the reply lists on-screen texts close to the wanted one, numbered
        // from #0.
        assertTrue("No element matches \"Coffee cup\".\n\nSimilar texts on screen:\n  #0 TextView text=\"Coffee beans\"" in none, none)
        // The selector lacks its closing parenthesis. It is refused as an error whose text names
        // the line.
        val bad = TestProgram.call(tools, "find_elements", """{"selector":"id(\"login\""}""")
        assertTrue(bad.isError && "Not a valid selector: line 1" in bad.text, bad.text)
    }

    @Test
    fun `check_driver reports a healthy in-app SDK forward`() {
        DevicesStub(dir, android)
        val tools = TestProgram.tools()
        // As in the next tests, check_driver is only called after a find_elements call has gone to
        // the device.
        TestProgram.call(tools, "find_elements", """{"selector":"\"Shop\""}""")
        val report = TestProgram.call(tools, "check_driver", """{"appId":"$app"}""").text
        assertTrue(report.startsWith("Verdict: Driver connected (in-app SDK)."), report)
        assertTrue("Probes: through the runs' forward: com.example.shop, SDK 1.4.0, port 8100" in report, report)
    }

    @Test
    fun `check_driver finds a dropped forward and sets it again with fix`() {
        val stub = DevicesStub(dir, android)
        val tools = TestProgram.tools()
        TestProgram.call(tools, "find_elements", """{"selector":"\"Shop\""}""")
        // This reads the host port of the forward left after the earlier call. The !! makes the
        // test fail if no forward was recorded for this device and app.
        val host = ForwardRun.find(android, app)!!.hostPort()
        // The forward is removed through the stub adb with the same host port, so the next
        // check_driver sees it dropped.
        stub.adb("-s", android, "forward", "--remove", "tcp:$host")
        val dropped = TestProgram.call(tools, "check_driver", """{"appId":"$app"}""").text
        assertTrue(dropped.startsWith("Verdict: Forward doesn't reach the SDK's port. adb dropped"), dropped)
        val fixed = TestProgram.call(tools, "check_driver", """{"appId":"$app","fix":true}""").text
        assertTrue(fixed.startsWith("Verdict: Driver connected"), fixed)
        assertTrue("Fix: re-created the runs' forward (tcp:$host -> tcp:8100)." in fixed, fixed)
        // The stub adb's forward list must show the re-created forward on the same host port,
        // pointing at device port 8100.
        assertTrue("$android tcp:$host tcp:8100" in stub.adb("forward", "--list"))
    }

    @Test
    fun `check_driver with fix moves the forward to the SDK's port, where it then connects`() {
        val stub = DevicesStub(dir, android)
        // This rewrites the copied device.json so the SDK reports boundPort 8101 instead of 8100.
        // The runs' forward no longer reaches it until check_driver moves the forward.
        File(stub.devices, "$android/device.json").apply { writeText(readText().replace("\"boundPort\": 8100", "\"boundPort\": 8101")) }
        val tools = TestProgram.tools()
        TestProgram.call(tools, "find_elements", """{"selector":"\"Shop\""}""")
        val fixed = TestProgram.call(tools, "check_driver", """{"appId":"$app","fix":true}""").text
        assertTrue("moved the runs' forward to device port 8101" in fixed, fixed)
        val after = TestProgram.call(tools, "check_driver", """{"appId":"$app"}""").text
        assertTrue(after.startsWith("Verdict: Driver connected"), after)
    }

    @Test
    fun `check_driver refuses during a run and on a device that isn't Android`() {
        DevicesStub(dir, "ios-sim-1")
        val tools = TestProgram.tools()
        // Setting the flag makes the tools see a run in progress. It is cleared in finally, so a
        // throwing call cannot leave it set for later calls.
        FlagStore.instance.set(true)
        val during = try {
            TestProgram.call(tools, "check_driver", """{"appId":"$app"}""")
        } finally {
            FlagStore.instance.set(false)
        }
        assertTrue(during.isError && "A run is in progress" in during.text, during.text)
        // With no run in progress, the refusal comes from the selected device being the iOS
        // simulator.
        val ios = TestProgram.call(tools, "check_driver", """{"appId":"$app"}""")
        assertTrue(ios.isError && "ios-sim-1 isn't Android" in ios.text, ios.text)
    }
}
