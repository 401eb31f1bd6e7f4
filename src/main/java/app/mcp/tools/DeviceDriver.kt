package app.mcp.tools

/**
 * Reads and drives one device's screen, for the runner and the device tools: [SerialDriver] on
 * Android, [DeviceSession] on iOS. Every call blocks and throws when the device doesn't do it.
 * Points are pixels on Android and points on iOS.
 */
interface DeviceDriver {
    /** The elements on the current screen that [selector] matches, in tap order (see [SelectorMatcher]); blocks, and throws when the read fails. */
    fun find(selector: Selector): List<UiElement>

    /** Taps the point ([x], [y]). */
    fun tap(x: Int, y: Int)

    /** Types [text] into the focused field. */
    fun inputText(text: String)

    /** Swipes from ([x1], [y1]) to ([x2], [y2]) in [durationMs]. */
    fun swipe(x1: Int, y1: Int, x2: Int, y2: Int, durationMs: Int = 300)

    /** Presses [key]: "back", "home", "enter", or an Android key code name such as "KEYCODE_TAB". */
    fun pressKey(key: String)

    /** PNG bytes of the screen, or null when the capture fails. */
    fun screenshot(): ByteArray?

    /** Starts the app [appId] (package or bundle id). */
    fun launchApp(appId: String)

    /** Stops the app [appId]. */
    fun stopApp(appId: String)

    /** Runs [command] in the device's shell and returns its output; Android only. */
    fun shell(command: String): String

    /** Taps the centre of the element a tap on [selector] picks ([SelectorMatcher.pick]); that element, or null when none is on screen. */
    fun tap(selector: Selector): UiElement? =
        SelectorMatcher.pick(find(selector), selector)?.also { element ->
            val b = element.bounds!!
            tap((b[0] + b[2]) / 2, (b[1] + b[3]) / 2)
        }
}

/** True when [bytes] start with the PNG signature. */
internal fun isPng(bytes: ByteArray): Boolean =
    bytes.size > 8 && bytes.copyOf(8).contentEquals(byteArrayOf(-119, 80, 78, 71, 13, 10, 26, 10))
