/*
 * Checks the device rules used by the MCP tools. `SerialDriver` and `DeviceManager` are checked
 * over device folders made per test in a temporary folder, `SelectorMatcher` over one fixed home
 * screen hierarchy, `ScreenHierarchy` over run output, and `ForwardChecks.verdict` by breaking one
 * field of a healthy state at a time. `home` and `ids` are shared helpers for the selector and
 * hierarchy tests.
 */
package app.mcp.tools

import ge.devtool.app.model.DevicePlatform
import java.io.File
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** The rules device jobs rest on: the drivers over the stand-ins, the device list, selector matching, hierarchy parsing, verdicts. */
class DevicesRulesTest {
    /**
     * JUnit gives each test a fresh empty folder.
     */
    @TempDir
    lateinit var dir: File

    /**
     * The nodes of the home screen in document order; the relative path is resolved against the
     * working directory.
     */
    private val home = SelectorMatcher.nodesOf(File("stubs/devices/emulator-5554/screens/home.xml").readText())

    /**
     * A match shows as its id after ":id/", e.g. "pay" for an id ending in ":id/pay", or as its
     * class name when it has no id.
     */
    private fun ids(selector: Selector) = SelectorMatcher.match(home, selector).map { it.id?.substringAfter(":id/") ?: it.className }

    @Test
    fun `SerialDriver reads and drives an Android device through adb`() {
        // Creates the device folder for one serial under `dir`; its commands log is read at the
        // end.
        val stub = DevicesStub(dir, "emulator-5554")
        val driver = SerialDriver("emulator-5554")
        // `tap` returns the element it tapped.
        assertEquals("Log in", driver.tap(Selector(text = "Log in"))?.text)
        assertEquals(listOf("Sign in"), driver.find(Selector(id = "sign_in")).map { it.text })
        driver.inputText("it's me")
        driver.pressKey("back")
        assertEquals(1, driver.find(Selector(text = "Shop")).size)
        assertTrue(isPng(driver.screenshot()!!))
        driver.launchApp("com.example.shop")
        // After launch, `pidof` prints a positive pid; after stop, the same shell call fails.
        assertTrue(driver.shell("pidof com.example.shop").trim().toInt() > 0)
        driver.stopApp("com.example.shop")
        assertThrows(Exception::class.java) { driver.shell("pidof com.example.shop") }
        // The log records what the driver sent, both the typed text and the tap coordinates.
        val log = File(stub.devices, "emulator-5554/commands.log").readText()
        assertTrue("typed: it's me\n" in log && "shell input tap 540 1060\n" in log, log)
    }

    @Test
    fun `the device list holds Android and iOS devices and selects the first online one`() {
        // Two devices, and the Android one is then rewritten as offline with the model "Pixel 7".
        val stub = DevicesStub(dir, "emulator-5554", "ios-sim-1")
        File(stub.devices, "emulator-5554/device.json").writeText("""{"model": "Pixel 7", "state": "offline"}""")
        val manager = DeviceManager()
        // Android comes first, and each device carries its online flag.
        assertEquals(listOf("Pixel 7" to false, "iPhone 15" to true), manager.devices.value.map { it.displayName to it.isOnline })
        // The only online device, the iOS one, is selected automatically.
        assertEquals(DevicePlatform.IOS, manager.selectedDevice.value?.platform)
        // An explicit choice of the offline device survives a `refresh`.
        manager.select(manager.devices.value.first())
        manager.refresh()
        assertEquals("emulator-5554", manager.selected.value?.serial)
    }

    @Test
    fun `selectors match by text, id, description and regex, narrowed by relations`() {
        // Text "Pay" matches two nodes, listed in document order.
        assertEquals(listOf("pay", "pay_later"), ids(Selector(text = "Pay")))
        // With no index, `pick` yields "pay" from those matches, and with index 1 it yields
        // nothing.
        assertEquals("pay", SelectorMatcher.pick(SelectorMatcher.match(home, Selector(text = "Pay")), Selector(text = "Pay"))?.id?.substringAfter(":id/"))
        assertNull(SelectorMatcher.pick(SelectorMatcher.match(home, Selector(text = "Pay")), Selector(text = "Pay", index = 1)))
        assertEquals(listOf("login"), ids(Selector(id = "login")))
        assertEquals(listOf("cart"), ids(Selector(text = "Cart")))
        assertEquals(listOf("cart"), ids(Selector(description = "Cart")))
        assertEquals(listOf("item"), ids(Selector(textRegex = "(?i).*coffee.*")))
        assertEquals(listOf("pay"), ids(Selector(text = "Pay", childOf = Selector(id = "cart"))))
        // The root has no id, so it shows by its class name.
        assertEquals(listOf("android.widget.FrameLayout", "cart"), ids(Selector(containsChild = Selector(text = "Pay"))))
        assertEquals(listOf("pay"), ids(Selector(siblingOf = Selector(text = "Coffee beans"))))
        // Each relation narrows to nodes on that side of the anchor, in document order.
        assertEquals(listOf("cart", "item", "pay", "login", "pay_later"), ids(Selector(below = Selector(text = "Shop"))))
        assertEquals(listOf("cart", "item", "pay", "title"), ids(Selector(above = Selector(id = "login"))))
        assertEquals(listOf("item"), ids(Selector(leftOf = Selector(id = "pay"))))
        assertEquals(listOf("pay"), ids(Selector(rightOf = Selector(text = "Coffee beans"))))
        // An anchor that matches nothing makes the relation match nothing.
        assertEquals(emptyList<String>(), ids(Selector(below = Selector(text = "Nowhere"))))
    }

    @Test
    fun `hierarchies parse into nodes with parents, bounds and on-screen flags`() {
        // Parent indexes: node 0 is the root (-1); nodes 1, 2, 5 and 6 hang under it, and nodes 3
        // and 4 hang under node 2.
        assertEquals(listOf(-1, 0, 0, 2, 2, 0, 0), home.map { it.parent })
        // The last node is pay_later: off screen and disabled.
        val payLater = home.last().element
        assertEquals(listOf(48, 2600, 1032, 2700) to false, payLater.bounds to payLater.isOnScreen)
        assertEquals(false, payLater.enabled)
        // An error payload parses to null.
        assertNull(ScreenHierarchy.parse("""{"error":"tap(\"Pay\") found nothing"}"""))
        // A hierarchy with two nodes gives a hint that counts 2 elements.
        val hint = ScreenHierarchy.parse("""{"output":"<hierarchy rotation=\"0\"><node text=\"a\"/><node text=\"b\"/></hierarchy>"}""")?.hint
        assertTrue(hint!!.startsWith("The run read the screen (2 elements)"), hint)
    }

    @Test
    fun `verdicts name the first problem a run meets`() {
        val sdk = ProbeResult.App(pkg = "com.example.shop", sdk = "1.4.0", port = 8100, a11yConnected = true)
        // Healthy means: online, installed, running, and the assigned, bound and device ports all
        // 8100, with a forward from host 5000 to 8100 and a probe answer from the same package.
        val healthy = DeviceState(
            "emulator-5554", "com.example.shop", true, pids = listOf(42), installed = true, assignedPort = 8100,
            boundPort = 8100, adbForwards = listOf("emulator-5554 tcp:5000 tcp:8100"),
            probes = listOf(ProbeResult(ForwardChecks.FORWARD_PROBE, "{}", sdk)), devicePort = 8100, forwardHostPort = 5000,
        )
        // Reduces a verdict to its code and port so that each case fits on one line.
        fun verdict(state: DeviceState) = ForwardChecks.verdict(state).let { it.code to it.port() }
        assertEquals(VerdictCode.HEALTHY to null, verdict(healthy))
        assertEquals(VerdictCode.DEVICE_OFFLINE to null, verdict(healthy.copy(online = false)))
        assertEquals(VerdictCode.APP_NOT_INSTALLED to null, verdict(healthy.copy(installed = false)))
        // With in-app wiring off, a dump error fails, while a dump with nodes still counts as
        // healthy.
        assertEquals(VerdictCode.DUMP_FAILED to null, verdict(healthy.copy(inAppWired = false, dumpError = "no idle state")))
        assertEquals(VerdictCode.HEALTHY to null, verdict(healthy.copy(inAppWired = false, dumpNodes = 7)))
        assertEquals(VerdictCode.APP_NOT_RUNNING to null, verdict(healthy.copy(pids = emptyList())))
        assertEquals(VerdictCode.NO_SDK to null, verdict(healthy.copy(assignedPort = null, boundPort = null)))
        assertEquals(VerdictCode.NO_RUN_ATTACHED to null, verdict(healthy.copy(devicePort = null, forwardHostPort = null)))
        // With no forwards, the mismatch names port 8100.
        assertEquals(VerdictCode.FORWARD_MISMATCH to 8100, verdict(healthy.copy(adbForwards = emptyList())))
        assertEquals(VerdictCode.FORWARD_MISMATCH to 8200, verdict(healthy.copy(boundPort = 8200)))
        val other = ProbeResult(ForwardChecks.FORWARD_PROBE, "{}", sdk.copy(pkg = "com.other"))
        // The same 8200 mismatch becomes WRONG_APP once the probe answers for another package, so
        // the package check wins over the forward check.
        assertEquals(VerdictCode.WRONG_APP to 8200, verdict(healthy.copy(boundPort = 8200, probes = listOf(other))))
        // A probe with no answer gives SDK_SILENT; an answer with accessibility off gives
        // SDK_BLIND.
        assertEquals(VerdictCode.SDK_SILENT to null, verdict(healthy.copy(probes = listOf(ProbeResult(ForwardChecks.FORWARD_PROBE)))))
        assertEquals(VerdictCode.SDK_BLIND to null, verdict(healthy.copy(probes = listOf(ProbeResult(ForwardChecks.FORWARD_PROBE, "{}", sdk.copy(a11yConnected = false))))))
    }
}
