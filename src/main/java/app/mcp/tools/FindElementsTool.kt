package app.mcp.tools

import ge.devtool.app.e2e.engine.E2eFlowInput
import ge.devtool.app.e2e.engine.FlowCommandParser
import ge.devtool.app.model.ConnectedDevice
import ge.devtool.app.model.DevicePlatform
import ge.devtool.app.plugin.api.mcp.McpTool
import ge.devtool.app.plugin.api.mcp.McpToolResult
import ge.devtool.app.plugin.api.mcp.McpToolTier
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * The MCP tool behind an agent's "dry run" against a live device: try a
 * tap target and see which on-screen elements it matches. It reuses the
 * runner's own parser and element matcher, so whatever it reports is
 * precisely what `tap(...)` would resolve on the same screen.
 */
object FindElementsTool {

    /**
     * Creates the read-only `find_elements` tool.
     *
     * @param appState the app state whose selected device the tool inspects.
     * @return the tool to register with the server.
     */
    fun createTools(appState: AppState): List<McpTool> =
        buildToolList(
            deviceProvider = { deviceOf(appState) },
            isRunActive = FlagProvider.getFlagSupplier(),
        )

    /**
     * Builds the tool with its device, run-state and driver sources supplied.
     *
     * @param deviceProvider the device the tool inspects, if any is selected.
     * @param isRunActive whether a Dev Scenario run is currently active.
     * @param driverFunction the driver used for one device.
     * @return the tool to register with the server.
     */
    internal fun buildToolList(
        deviceProvider: () -> ConnectedDevice?,
        isRunActive: () -> Boolean = FlagProvider.getFlagSupplier(),
        driverFunction: (ConnectedDevice) -> DeviceDriver = ::driverFor,
    ): List<McpTool> =
        listOf(
            buildFindTool(
                deviceProvider = deviceProvider,
                isRunActive = isRunActive,
                driverFunction = driverFunction,
            ),
        )

    /** The driver for this device: the iOS session, or a serial-based driver otherwise. */
    private fun driverFor(device: ConnectedDevice): DeviceDriver =
        if (device.platform == DevicePlatform.IOS) {
            // iOS reuses the per-device session from DeviceLocks. Other platforms get a new
            // SerialDriver on each call.
            DeviceLocks.sessionFor(device)
        } else {
            SerialDriver(device.serial)
        }

    /**
     * The checks run in this order: argument present, selector parses, device online, platform
     * supported, no run active.
     */
    private fun buildFindTool(
        deviceProvider: () -> ConnectedDevice?,
        isRunActive: () -> Boolean,
        driverFunction: (ConnectedDevice) -> DeviceDriver,
    ): McpTool =
        ToolFactory.newTool(
            name = "find_elements",
            description =
                "Try a selector on the selected device's current screen, using the runner's own " +
                    "parser and matcher. `selector` is exactly what you'd write inside `tap(…)` in " +
                    "a flow: a text (`\"Log in\"`) or a selector (`id(\"login\").index(1)`, " +
                    "`\"Pay\".childOf(id(\"cart\"))`). Relative modifiers take another element " +
                    "(the anchor): `.below`, `.above`, `.leftOf`, `.rightOf` (entirely on that " +
                    "side of the anchor's first match, nearest first), `.containsChild` (a direct " +
                    "child matches), `.siblingOf` (same parent), e.g. `\"Delete\".siblingOf(" +
                    "\"Invoice 42\")`. Returns every match (class, text, id, bounds) and marks the one tap would " +
                    "tap; with no match, similar texts on screen. Use it before writing a tap or " +
                    "assertion. Literal values only: @param / translation keys aren't resolved. " +
                    "Android and iOS; on iOS bounds and the tap point are in points, and the first " +
                    "call can take a minute while the automation runner starts.",
            schema =
                """{"type":"object","properties":{"selector":{"type":"string"}},""" +
                    """"required":["selector"],"additionalProperties":false}""",
            tier = McpToolTier.READ,
            untrustedSource = "the device screen (text the app under test shows)",
        ) { arguments ->
            val selector = JsonArgs.getString(arguments, "selector")?.trim()
                ?.takeIf { it.isNotEmpty() }
            // Trimming first means a blank or whitespace-only selector counts as missing.
            if (selector == null) {
                McpToolResult.error("`selector` is required.")
            } else {
                when (val parsed = parseSelector(selector)) {
                    is SelectorResult.Error -> McpToolResult.error(parsed.message)
                    is SelectorResult.Ok -> {
                        // The device is looked up only after parsing succeeds, so a malformed
                        // selector is rejected even with no device selected.
                        val device = deviceProvider()
                        when {
                            device == null || !device.isOnline ->
                                McpToolResult.error(
                                    "No online device is selected in Dev Scenario. " +
                                        "Call list_devices and select_device.",
                                )
                            device.platform != DevicePlatform.ANDROID &&
                                device.platform != DevicePlatform.IOS ->
                                McpToolResult.error(
                                    "find_elements supports Android and iOS devices only.",
                                )
                            // Any active run blocks the tool, whatever device it is on.
                            isRunActive() ->
                                McpToolResult.error(
                                    "A run is active (on any device); try again once it has " +
                                        "finished.",
                                )
                            else ->
                                withContext(Dispatchers.IO) {
                                    // Driver calls block on the device, so they run on the IO
                                    // dispatcher.
                                    if (device.platform == DevicePlatform.IOS) {
                                        // iOS work holds DeviceLocks.lock around both fetching the
                                        // session and the query, so it never overlaps other
                                        // holders of that lock. Android queries take no lock.
                                        DeviceLocks.lock.withLock {
                                            runFind(
                                                driverFunction(device), selector,
                                                parsed.selector, iOS = true,
                                            )
                                        }
                                    } else {
                                        runFind(
                                            driverFunction(device), selector,
                                            parsed.selector, iOS = false,
                                        )
                                    }
                                }
                        }
                    }
                }
            }
        }

    /** Queries the device and renders the result on the IO dispatcher. */
    private fun runFind(
        driver: DeviceDriver,
        rawSelector: String,
        selector: Selector,
        iOS: Boolean,
    ): McpToolResult {
        // A failing read becomes an error result instead of an exception. The `return` leaves
        // runFind itself.
        val matches = runCatching { driver.find(selector) }.getOrElse { error ->
            return McpToolResult.error(
                "Couldn't read the screen: ${error.message}. Is it on and unlocked?",
            )
        }
        // The word checks only matter when nothing matched exactly, so the
        // happy path pays no second dump.
        val suggestions =
            if (matches.isEmpty()) findWordMatches(driver, selector) else emptyList()
        // The result is always text, including "no match" outcomes. Only argument, device and read
        // failures are errors.
        return McpToolResult.text(
            formatResult(rawSelector, selector, matches, suggestions, iOS),
        )
    }

    /** Parses [selector] with the runner's parser; the result is a selector or a reason. */
    internal fun parseSelector(selector: String): SelectorResult {
        // The selector is spliced into a single `tap(...)` line. A line break would let it spill
        // into further flow lines.
        if ('\n' in selector) {
            return SelectorResult.Error(
                "Pass the selector on one line, e.g. id(\"login\").index(1).",
            )
        }
        // Any parse that yields zero or several commands gives null from singleOrNull, and so the
        // generic "not a valid selector" error.
        val command = try {
            FlowCommandParser()
                .parse(E2eFlowInput("mcp-find", "mcp-find", "tap($selector)"))
                .singleOrNull()
        } catch (error: IllegalArgumentException) {
            // Only IllegalArgumentException is turned into a message. Any other parser exception
            // propagates to the caller.
            return SelectorResult.Error("Not a valid selector: ${error.message}")
        }
        // A tap target other than SelectorTarget, such as a screen point, parses fine but has no
        // element to look up.
        return when (val target = (command as? TapCommand)?.target) {
            is SelectorTarget -> SelectorResult.Ok(target.selector)
            null ->
                SelectorResult.Error(
                    "Not a valid selector. Write it as you would inside `tap(…)`.",
                )
            else ->
                SelectorResult.Error(
                    "That's a screen point, not a selector. find_elements needs an element, " +
                        "e.g. \"Pay\" or id(\"pay\").",
                )
        }
    }

    /**
     * The near-match retry for a target that matched nothing: elements
     * matching one of the target's words (its text, or else its
     * description). Words of a single character are skipped.
     */
    private fun findWordMatches(driver: DeviceDriver, selector: Selector): List<UiElement> {
        // Text is preferred over description. A selector with neither, such as id-only, gets no
        // suggestions.
        val text = selector.text ?: selector.description ?: return emptyList()
        val trimmed = text.trim()
        // The length check is on the trimmed target, so a one-character target returns empty.
        if (trimmed.length < MINIMUM_PARAPHRASE_LENGTH) return emptyList()
        // The sequence is lazy, so each word's device query runs only while fewer than
        // MAXIMUM_SUGGESTIONS distinct elements are found. Later words are never queried once five
        // are collected. Two words hitting the same element count once.
        return trimmed.split(WHITESPACE)
            .filter { it.length >= MINIMUM_WORD_LENGTH }
            .asSequence()
            .flatMap { word -> containsMatches(driver, word).asSequence() }
            .distinctBy { Pair(it.bounds, it.text) }
            .take(MAXIMUM_SUGGESTIONS)
            .toList()
    }
    /**
     * Builds a summary line, up to MAXIMUM_REPORTED_MATCHES element lines, then suggestions after
     * a blank line.
     */
    internal fun formatResult(
        rawSelector: String,
        selector: Selector,
        matches: List<UiElement>,
        suggestions: List<UiElement>,
        iOS: Boolean,
    ): String =
        buildString {
            when (matches.size) {
                0 -> append("No element matches $rawSelector.")
                1 -> append("1 element matches $rawSelector.")
                else -> append("${matches.size} elements match $rawSelector.")
            }
            // Tap's pick is the `.index(n)`-th match with on-screen bounds (the first without
            // an index), even if earlier matches exist off screen.
            val tapped = SelectorMatcher.pick(matches, selector)
            when {
                tapped != null -> {
                    append(" tap would tap #${tapped.index}")
                    // Integer division: bounds [0,0,101,51] give the tap point (50, 25).
                    tapped.bounds?.let { append(" at ${center(it)}") }
                    append('.')
                }
                // This branch is reached only when matches exist but none is on screen.
                matches.isNotEmpty() && selector.index != null ->
                    append(" index ${selector.index} is past the last tappable match, so tap would fail.")
                matches.isNotEmpty() ->
                    append(" None has on-screen bounds, so tap would fail.")
            }
            if (matches.size > 1 && selector.index == null) {
                append(" Add `.index(n)` or narrow it (id(…), .childOf(…)) if " +
                    "#${tapped?.index ?: 0} isn't the one you mean.")
            }
            if (iOS && matches.isNotEmpty()) append(" Bounds are in points.")

            // The list is capped. For example, 20 matches print 15 lines and then "… 5 more".
            matches.take(MAXIMUM_REPORTED_MATCHES).forEach { element ->
                append('\n')
                // Only the match tap would tap gets the arrow.
                append(describeElement(element, marker = element === tapped))
            }
            if (matches.size > MAXIMUM_REPORTED_MATCHES) {
                append('\n')
                append("… ${matches.size - MAXIMUM_REPORTED_MATCHES} more")
            }
            if (suggestions.isNotEmpty()) {
                append('\n')
                append('\n')
                append("Similar texts on screen:")
                suggestions.forEach { element ->
                    append('\n')
                    append(describeElement(element, marker = false))
                }
            }
        }

    /**
     * A two-character prefix keeps marked and unmarked lines aligned.
     */
    private fun describeElement(element: UiElement, marker: Boolean): String =
        buildString {
            append(if (marker) "→ " else "  ")
            append("#${element.index}")
            // Only the simple class name is shown: "a.b.Button" prints "Button".
            element.className?.let { append(" ${it.substringAfterLast('.')}") }
            element.text?.let { append(" text=\"$it\"") }
            element.id?.let { append(" id=$it") }
            // The description is omitted when it repeats the text.
            element.contentDescription?.takeIf { it != element.text }?.let {
                append(" desc=\"$it\"")
            }
            element.bounds?.let {
                // Bounds are read as four values: left, top, right, bottom. They print as
                // [l,t][r,b].
                append(" bounds=[${it[0]},${it[1]}][${it[2]},${it[3]}]")
            }
        }

    /** The tap point of an element's bounds: its centre. */
    private fun center(bounds: List<Int>): String =
        "(${(bounds[0] + bounds[2]) / 2}, ${(bounds[1] + bounds[3]) / 2})"

    /** The currently selected device, if any. */
    private fun deviceOf(appState: AppState): ConnectedDevice? =
        appState.devices.selectedDevice.value


    /** Elements matching [word] case-insensitively; empty when the device read fails. */
    private fun containsMatches(driver: DeviceDriver, word: String): List<UiElement> =
        runCatching { driver.find(Selector(textRegex = "(?i).*${Regex.escape(word)}.*")) }
            .getOrDefault(emptyList())


    /** Parse outcome; either the selector or a message naming the reason. */
    sealed interface SelectorResult {
        // The parsed selector is ready to pass to the driver.
        data class Ok(val selector: Selector) : SelectorResult
        // The message is shown to the caller verbatim.
        data class Error(val message: String) : SelectorResult
    }

    /** Words shorter than this are not used for near-matching. */
    private const val MINIMUM_WORD_LENGTH = 2

    /** Targets shorter than this get no near-match retry. */
    private const val MINIMUM_PARAPHRASE_LENGTH = 2

    /**
     * This is the upper bound on near-match suggestions, which also bounds how many word queries
     * are made.
     */
    private const val MAXIMUM_SUGGESTIONS = 5

    /**
     * Matches past this count are summarised by number only.
     */
    private const val MAXIMUM_REPORTED_MATCHES = 15

    /**
     * Runs of whitespace split as one, so double spaces yield no empty words.
     */
    private val WHITESPACE = Regex("\\s+")
}
