package app.mcp.tools

import ge.devtool.app.util.AdbCommandRunner
import java.io.IOException
import kotlin.time.Duration.Companion.seconds

/**
 * The [DeviceDriver] of an Android device reached through adb by its [serial]. When runs use the
 * in-app SDK ([DriverSnapshotHolder]), the screen is read through the run connection
 * ([ForwardRun]) of the app in the foreground, found at the first read (and again after an app
 * start or stop); otherwise, or when that app has no SDK port, by a uiautomator dump.
 */
class SerialDriver(val serial: String) : DeviceDriver {
    private var connection = lazy(::connect)

    override fun find(selector: Selector): List<UiElement> =
        SelectorMatcher.match(SelectorMatcher.nodesOf(hierarchy()), selector)

    /** The current screen as uiautomator XML, kept in [HierarchyCache]; throws when no hierarchy was read. */
    fun hierarchy(): String {
        val run = connection.value
        val xml = if (run == null) dump().getOrThrow() else {
            runCatching { sdkRequest(run.hostPort(), "/hierarchy") }.getOrNull()?.takeIf { "<hierarchy" in it }
                ?: throw IOException("no hierarchy was read from the in-app SDK (forward tcp:${run.hostPort()} -> device port ${run.devicePort()})")
        }
        HierarchyCache.put(serial, xml)
        return xml
    }

    /** The foreground app's run connection, attached again when it has none or adb dropped its forward; null for a uiautomator read. */
    private fun connect(): ForwardRun? {
        if (DriverSnapshotHolder.flow.value.driverKind() != DriverKind.IN_APP_SDK) return null
        val focus = AdbCommandRunner.run(serial, 10.seconds, "shell", "dumpsys", "window").getOrNull()
        val app = focus?.let { FOCUS.find(it)?.groupValues?.get(1) } ?: return null
        return ForwardRun.find(serial, app)?.takeIf { it.forwardState() == ForwardState.ALREADY_SET } ?: ForwardRun.attach(serial, app)
    }

    /** A fresh uiautomator dump; fails when the dump fails or what is read back holds no hierarchy. */
    fun dump(): Result<String> =
        AdbCommandRunner.run(serial, 20.seconds, "shell", "uiautomator", "dump", DUMP_PATH)
            .mapCatching { AdbCommandRunner.run(serial, 20.seconds, "shell", "cat", DUMP_PATH).getOrThrow() }
            .mapCatching { it.takeIf { xml -> "<hierarchy" in xml } ?: throw IOException("the dump read back holds no hierarchy") }

    override fun tap(x: Int, y: Int) = act("shell", "input", "tap", "$x", "$y")

    // adb's `input text` takes %s for a space; the device shell reads the quoted word.
    override fun inputText(text: String) =
        act("shell", "input", "text", "'" + text.replace(" ", "%s").replace("'", "'\\''") + "'")

    override fun swipe(x1: Int, y1: Int, x2: Int, y2: Int, durationMs: Int) =
        act("shell", "input", "swipe", "$x1", "$y1", "$x2", "$y2", "$durationMs")

    override fun pressKey(key: String) =
        act("shell", "input", "keyevent", if (key.startsWith("KEYCODE_") || key.all(Char::isDigit)) key else "KEYCODE_${key.uppercase()}")

    override fun screenshot(): ByteArray? =
        AdbCommandRunner.outputBytes(serial, "screencap", "-p", timeout = 10.seconds).getOrNull()?.takeIf(::isPng)

    override fun launchApp(appId: String) = act("shell", "monkey", "-p", appId, "-c", "android.intent.category.LAUNCHER", "1")

    override fun stopApp(appId: String) = act("shell", "am", "force-stop", appId)

    override fun shell(command: String): String {
        HierarchyCache.clear(serial)
        return AdbCommandRunner.run(serial, 60.seconds, "shell", command).getOrThrow()
    }

    /** Runs an adb command that acts on the device; the cached screen is dropped first. */
    private fun act(vararg args: String) {
        HierarchyCache.clear(serial)
        if (args.getOrNull(1) in APP_COMMANDS && connection.isInitialized()) connection = lazy(::connect)
        AdbCommandRunner.run(serial, 30.seconds, *args).getOrThrow()
    }

    private companion object {
        const val DUMP_PATH = "/sdcard/devtool_mcp_dump.xml"
        val APP_COMMANDS = setOf("monkey", "am")

        /** The focused window's app in `dumpsys window`. */
        val FOCUS = Regex("""mCurrentFocus=Window\{\S+ \S+ ([^/}\s]+)""")
    }
}
