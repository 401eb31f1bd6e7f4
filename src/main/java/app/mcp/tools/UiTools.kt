/*
 * Exposes the app's own UI to MCP clients as tools: actions that click, type, press keys, scroll,
 * hover and navigate; dev-build tools that change the theme, plan, gates, presets and design tour;
 * and read tools for state, the element tree and screenshots. Every action tool parses its own
 * arguments and hands runAction a callback that returns a block reason, or null to go ahead.
 * runAction checks reason and target, waits on ActionSession, snapshots the elements on the EDT,
 * runs the callback on the EDT through runOnElement, logs the outcome, then snapshots again and
 * describes the difference. The design tools follow their own order: validate, check the dev build
 * where needed, ActionSession.check, apply, then ActionSession.record. The read tools only read:
 * they take roots, windows or a PNG on the EDT and format them, with no session.
 */
package app.mcp.tools

import ge.devtool.app.plugin.api.mcp.McpContent
import ge.devtool.app.plugin.api.mcp.McpTool
import ge.devtool.app.plugin.api.mcp.McpToolResult
import ge.devtool.app.plugin.api.mcp.McpToolTier
import java.util.Base64
import kotlinx.coroutines.delay
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * The UI action tools (click/type/key/scroll/hover/navigate) and ui_destinations.
 * Actions are gated and audited; ui_destinations is not. The other `ui_*` tools follow: the design
 * tour and the window's look ([designTools]), and the tools that read the UI ([readTools]).
 */
internal object UiTools {

    /**
     * The order of this list is the order clients see. ui_destinations is READ tier, ui_type and
     * ui_key are CONTROL, and the other four are RUN.
     */
    fun actionTools(): List<McpTool> = listOf(
        destinationsTool(),
        navigateTool(),
        clickTool(),
        typeTool(),
        keyTool(),
        scrollTool(),
        hoverTool(),
    )

    /**
     * Plain read with no session or audit: it lists where ui_navigate can go and needs no reason.
     */
    private fun destinationsTool() = FlowMcpTools.newTool(
        name = "ui_destinations",
        description = "Every place in Dev Scenario ui_navigate can go to now, by id, with the project's real names: tabs, units, scenarios, chains, settings sections, dialogs and panels, plugin tabs, and the Run Mutation and History dialogs of a unit, scenario or chain. Empty on the Welcome screen (no project open).",
        schema = """{"type":"object","properties":{},"additionalProperties":false}""",
        tier = McpToolTier.READ,
    ) {
        // listDestinations yields null only when Destinations.current() is null, and that becomes
        // the Welcome-screen error. An open project with no items gives an empty text result, not
        // an error.
        val destinations = EdtRunner.onEdt { listDestinations() } ?: return@newTool McpToolResult
            .error("No project is open: the Welcome screen has no destinations. Open a project first.")
        // One destination per line, each formatted by formatDestination as "id — label".
        McpToolResult.text(destinations.joinToString("\n") { formatDestination(it) })
    }

    /**
     * Navigation has no element target. requiresTarget is false, so the callback gets a null
     * handle, and navigateBlockReason ignores it anyway.
     */
    private fun navigateTool() = FlowMcpTools.newTool(
        name = "ui_navigate",
        description = "Go to a place in Dev Scenario by its id from ui_destinations (e.g. home, unit:checkout, scenario:Sample regression, settings:license, palette, runMutation:unit:checkout). Closes open dialogs and popups first, so the place looks the same every time. Needs `reason` (shown to the user in a banner and kept in the audit log). The first action asks the user to allow a session. Refused inside approvals, MCP settings, the licence and the terminal: ask the user to do those steps. Returns what changed: dialogs or popups opened or closed, focus.",
        schema = """{"type":"object","properties":{"to":{"type":"string"},"reason":{"type":"string","description":"Why: what this step is for, shown to the user"},"screenshot":{"type":"boolean","default":false,"description":"Return a screenshot after the step"}},"required":["to","reason"],"additionalProperties":false}""",
        tier = McpToolTier.RUN,
    ) { args ->
        val to = JsonResults.getStringResult(args, "to")
            .getOrElse { return@newTool McpToolResult.error(it.message ?: "Bad to.") }
            ?: return@newTool McpToolResult.error("to is required: an id from ui_destinations.")
        // Putting the destination in toolName makes the audit log and the "Done: navigate:home."
        // message name where it went, because no target id is printed.
        runAction(args, toolName = "navigate:$to", requiresTarget = false) { navigateBlockReason(to, it) }
    }

    /**
     * allowDestructive is read inside clickBlockReason on the EDT, not here. A badly typed value
     * therefore becomes a refusal that is logged, not an argument error.
     */
    private fun clickTool() = FlowMcpTools.newTool(
        name = "ui_click",
        description = "Click an element of Dev Scenario's own UI, like a person would (a real pointer click at its centre). Refused when it is disabled, under an open dialog or popup, or destructive (delete, clear, remove, uninstall, reset, undo, push…) unless `allowDestructive` is true. Needs `reason` (shown to the user in a banner and kept in the audit log). The first action asks the user to allow a session. Refused inside approvals, MCP settings, the licence and the terminal: ask the user to do those steps. Returns what changed: dialogs or popups opened or closed, focus.",
        schema = """{"type":"object","properties":{"target":{"type":"string","description":"Element id from ui_tree"},"reason":{"type":"string","description":"Why: what this step is for, shown to the user"},"allowDestructive":{"type":"boolean","default":false},"screenshot":{"type":"boolean","default":false,"description":"Return a screenshot after the step"}},"required":["target","reason"],"additionalProperties":false}""",
        tier = McpToolTier.RUN,
    ) { args ->
        runAction(args, toolName = "click", requiresTarget = true) { clickBlockReason(args, it) }
    }

    /**
     * CONTROL tier, unlike click, because it changes input contents.
     */
    private fun typeTool() = FlowMcpTools.newTool(
        name = "ui_type",
        description = "Type text into an input of Dev Scenario's own UI (replaces its text unless `append`). Needs `reason` (shown to the user in a banner and kept in the audit log). The first action asks the user to allow a session. Refused inside approvals, MCP settings, the licence and the terminal: ask the user to do those steps. Returns what changed: dialogs or popups opened or closed, focus.",
        schema = """{"type":"object","properties":{"target":{"type":"string","description":"Element id from ui_tree"},"text":{"type":"string"},"append":{"type":"boolean","default":false},"reason":{"type":"string","description":"Why: what this step is for, shown to the user"},"screenshot":{"type":"boolean","default":false,"description":"Return a screenshot after the step"}},"required":["target","text","reason"],"additionalProperties":false}""",
        tier = McpToolTier.CONTROL,
    ) { args ->
        val text = JsonResults.getStringResult(args, "text").getOrElse { return@newTool McpToolResult.error(it.message ?: "Bad text.") }
            ?: return@newTool McpToolResult.error("text is required.")
        // The validated text is captured by the closure. append is read later, inside
        // typeBlockReason.
        runAction(args, toolName = "type", requiresTarget = true) { typeBlockReason(text, args, it) }
    }

    /**
     * The only action that targets a window index instead of an element. The combo is parsed
     * before any session wait, so a malformed "keys" fails at once.
     */
    private fun keyTool() = FlowMcpTools.newTool(
        name = "ui_key",
        description = "Press a key or shortcut in Dev Scenario where its keyboard focus is: Escape, Enter, Tab, Up/Down, Cmd+K (palette), Cmd+N, Alt+I, Shift+Tab, F1… One combo per call. Refused unless `allowDestructive`: Enter or Space on a focused destructive button, and Backspace, Delete or Cmd+Z outside a text field. Needs `reason` (shown to the user in a banner and kept in the audit log). The first action asks the user to allow a session. Refused inside approvals, MCP settings, the licence and the terminal: ask the user to do those steps. Returns what changed: dialogs or popups opened or closed, focus.",
        schema = """{"type":"object","properties":{"keys":{"type":"string"},"window":{"type":"integer","default":0},"allowDestructive":{"type":"boolean","default":false},"reason":{"type":"string","description":"Why: what this step is for, shown to the user"},"screenshot":{"type":"boolean","default":false,"description":"Return a screenshot after the step"}},"required":["keys","reason"],"additionalProperties":false}""",
        tier = McpToolTier.CONTROL,
    ) { args ->
        val keys = runCatching { KeyCombo.parse(JsonResults.getStringResult(args, "keys").getOrThrow() ?: "") }
            .getOrElse { return@newTool McpToolResult.error(it.message ?: "Bad keys.") }
        // Index into EdtRunner.windows(); an index with no window is refused later in
        // keyBlockReason as "No window N.".
        val window = JsonResults.getIntResult(args, "window").getOrElse { return@newTool McpToolResult.error(it.message ?: "Bad window.") } ?: 0
        // "== true" maps an absent flag (null) to false. The failure message is force-unwrapped,
        // unlike the other arguments, which fall back to a default text.
        val allowDestructive = JsonResults.getBooleanResult(args, "allowDestructive")
            .getOrElse { return@newTool McpToolResult.error(it.message!!) } == true
        // With a session, give the window time to settle; if it is already gone, skip the wait.
        if (!JsonArgs.getString(args, "reason").isNullOrBlank() && ActionSession.awaitSession() && !EdtRunner.onEdt { isWindowGone(window) }) delay(600)
        // runAction still makes its own reason, session and checkReason checks. The pre-wait above
        // only happens when a non-blank reason is present and awaitSession returns true.
        runAction(args, toolName = "key", requiresTarget = false) {
            // keyBlockReason both checks and presses: a null return means the keys were already
            // applied to the window.
            keyBlockReason(window, keys, allowDestructive, it)
        }
    }

    /**
     * Scrolls the element named by target with wheel rotation. The sign comes from direction and
     * the size from amount.
     */
    private fun scrollTool() = FlowMcpTools.newTool(
        name = "ui_scroll",
        description = "Scroll the list or panel under an element: `direction` up, down, left or right, `amount` wheel steps (default 3). Needs `reason` (shown to the user in a banner and kept in the audit log). The first action asks the user to allow a session. Refused inside approvals, MCP settings, the licence and the terminal: ask the user to do those steps. Returns what changed: dialogs or popups opened or closed, focus.",
        schema = """{"type":"object","properties":{"target":{"type":"string","description":"Element id from ui_tree"},"direction":{"type":"string","enum":["up","down","left","right"]},"amount":{"type":"integer","default":3},"reason":{"type":"string","description":"Why: what this step is for, shown to the user"},"screenshot":{"type":"boolean","default":false,"description":"Return a screenshot after the step"}},"required":["target","direction","reason"],"additionalProperties":false}""",
        tier = McpToolTier.RUN,
    ) { args ->
        val direction = JsonResults.getStringResult(args, "direction").getOrElse { return@newTool McpToolResult.error(it.message ?: "Bad direction.") }
        // Absent amount defaults to 3, and the result is clamped. For example, 0 becomes 1, -5
        // becomes 1 and 200 becomes 50.
        val steps = (JsonResults.getIntResult(args, "amount").getOrElse { return@newTool McpToolResult.error(it.message ?: "Bad amount.") } ?: 3).coerceIn(1, 50)
        // Positive wheel rotation scrolls down or right; negative, up or left.
        val rotation = if (direction == "up" || direction == "left") -steps else steps
        // For example, direction "left" with amount 5 gives rotation -5 and horizontal true. A
        // null direction falls through to a positive, vertical rotation.
        runAction(args, toolName = "scroll", requiresTarget = true) { scrollBlockReason(rotation, direction, it) }
    }

    /**
     * The lightest action: the only check is that the element is on screen.
     */
    private fun hoverTool() = FlowMcpTools.newTool(
        name = "ui_hover",
        description = "Move the pointer over an element (shows its tooltip or hover state). Needs `reason` (shown to the user in a banner and kept in the audit log). The first action asks the user to allow a session. Refused inside approvals, MCP settings, the licence and the terminal: ask the user to do those steps. Returns what changed: dialogs or popups opened or closed, focus.",
        schema = """{"type":"object","properties":{"target":{"type":"string","description":"Element id from ui_tree"},"reason":{"type":"string","description":"Why: what this step is for, shown to the user"},"screenshot":{"type":"boolean","default":false,"description":"Return a screenshot after the step"}},"required":["target","reason"],"additionalProperties":false}""",
        tier = McpToolTier.RUN,
    ) { args -> runAction(args, toolName = "hover", requiresTarget = true) { hoverBlockReason(it) } }

    /** Runs one UI action: checks the arguments and the session, asks [act] for a block reason on the EDT, logs the step, and returns what changed. */
    private suspend fun runAction(
        args: JsonObject,
        toolName: String,
        requiresTarget: Boolean,
        act: (ElementHandle?) -> String?,
    ): McpToolResult {
        // All three are read inside one runCatching. A wrongly typed reason, target or screenshot
        // fails the whole call with that getter's message, and a missing screenshot counts as
        // false.
        val (reason, targetId, wantScreenshot) = runCatching {
            Triple(
                JsonResults.getStringResult(args, "reason").getOrThrow(),
                JsonResults.getStringResult(args, "target").getOrThrow(),
                JsonResults.getBooleanResult(args, "screenshot").getOrThrow() == true,
            )
        }.getOrElse { return McpToolResult.error(it.message ?: "Bad arguments.") }

        // Checked before any session wait, so a missing reason never prompts the user.
        if (reason.isNullOrBlank()) return McpToolResult.error("reason is required: say what this step is for.")
        // Only click, type, scroll and hover need a target. Navigate and key pass requiresTarget =
        // false and may omit it.
        if (requiresTarget && targetId.isNullOrBlank()) {
            return McpToolResult.error("target is required: an element id from ui_tree.")
        }

        // The session is awaited before checkReason. A false result does not stop the action here:
        // runOnElement refuses it later if ActionSession.isActive() is false.
        val noSession = !ActionSession.awaitSession()
        // Reject before snapshotting.
        ActionSession.checkReason(reason)?.let { return McpToolResult.error(it) }
        // Wait briefly when no session was active yet.
        if (noSession) delay(300)

        // Snapshot before so we can report dialogs/popups and focus the action opened or closed.
        val before = EdtRunner.onEdt { collectElements() }
        // The target id is passed only when the tool needs one, so navigate and key callbacks
        // receive a null handle even if a target was sent.
        val block = runOnUiThread(targetId.takeIf { requiresTarget }, act)

        // Refusals, including exceptions thrown by the callback, are logged with a "REFUSED: "
        // outcome. They return before the second snapshot and before any screenshot.
        if (block != null) {
            ActionSession.log(toolName, targetId, reason, outcome = "REFUSED: $block")
            return McpToolResult.error(block)
        }
        // Success is logged without an outcome, after the callback has already acted on the EDT.
        ActionSession.log(toolName, targetId, reason)
        delay(300) // let the UI settle, then read what the action changed.
        // The second snapshot, compared with the first by ResultDescriber.describe.
        val after = EdtRunner.onEdt { collectElements() }
        // Leading space only when there is an id: "save" gives " save", and null gives an empty
        // string.
        val target = targetId?.let { " $it" } ?: ""
        // For example: "Done: click save. " followed by the description of what opened, closed or
        // took focus.
        return textOrScreenshot("Done: $toolName$target. ${ResultDescriber.describe(before, after)}", wantScreenshot)
    }

    /** Runs [act] on the EDT against the resolved [target]; returns a block reason or null. */
    private suspend fun runOnUiThread(
        target: String?,
        act: (ElementHandle?) -> String?,
    ): String? = EdtRunner.onEdt { runOnElement(target, act) }

    /**
     * Runs on the EDT. Order: session still active, then parse the id, then act. Each step can end
     * the action with a message.
     */
    private fun runOnElement(target: String?, act: (ElementHandle?) -> String?): String? {
        // Re-check right before acting so a stopped session takes effect between steps.
        if (!ActionSession.isActive()) return "The user stopped the session. Ask before using Dev Scenario's UI again."
        // An id that ElementChecks.parse rejects is refused with its message before act runs.
        val handle = target?.let { id -> ElementChecks.parse(id).getOrElse { return it.message } }
        // Any exception from the callback, such as a handle!! on a null handle or a getOrThrow on
        // a bad argument, becomes a block reason ("failed" if it has no message). runAction then
        // logs it as refused.
        return runCatching { act(handle) }.getOrElse { it.message ?: "failed" }
    }

    /** Returns a screenshot as MCP image content alongside the text result, or plain text when not requested or not captured. */
    private suspend fun textOrScreenshot(text: String, wantScreenshot: Boolean): McpToolResult {
        // If capture does not return Success, the plain text result is returned without an image.
        if (!wantScreenshot) return McpToolResult.text(text)
        // Captures with no arguments, unlike ui_screenshot, which passes window, target and scale.
        val image = ScreenshotCapturer.capture() as? ScreenshotCapturer.Result.Success
            ?: return McpToolResult.text(text) // No image captured: keep the text result.
        // The MCP image content carries the PNG as a Base64 string.
        val base64 = Base64.getEncoder().encodeToString(image.png.bytes)
        // Text first, then the image. ui_screenshot puts the image first.
        return McpToolResult(
            listOf(
                McpContent.Text(text),
                McpContent.Image(base64),
            ),
        )
    }

    /**
     * Called only with requiresTarget = true, so runOnElement has already parsed the target into a
     * handle.
     */
    private fun clickBlockReason(args: JsonObject, handle: ElementHandle?): String? {
        // Fails fast if the handle is null; the exception is turned into a refusal by
        // runOnElement.
        handle!!
        // Read on the EDT inside the action, so a non-boolean value throws and is reported as a
        // refusal.
        val allowDestructive = JsonResults.getBooleanResult(args, "allowDestructive").getOrThrow() == true
        // BlockReasons.click decides first (disabled, covered, destructive). Only when it passes
        // does a null from ElementChecks.check become "can't be clicked"; any non-null result lets
        // the step count as done.
        return BlockReasons.click(handle.element, allowDestructive)
            ?: if (ElementChecks.check(handle) == null) "${handle.element.name} can't be clicked." else null
    }

    /**
     * A null return means the hover counts as done. Off-screen elements are refused by name.
     */
    private fun hoverBlockReason(handle: ElementHandle?): String? {
        // Non-null because ui_hover sets requiresTarget = true.
        handle!!
        return if (ElementChecks.isOnScreen(handle)) null else "${handle.element.name} is off-screen."
    }

    /**
     * The handle is unused. Destinations.navigate returns null when it went there, or a message
     * that runAction reports as a refusal.
     */
    private fun navigateBlockReason(to: String, handle: ElementHandle?): String? {
        val destinations = Destinations.current() ?: return "No project is open. Open a project first."
        return destinations.navigate(to)
    }

    /**
     * horizontal is true only for "left" or "right". Any other direction, null included, scrolls
     * vertically.
     */
    private fun scrollBlockReason(rotation: Int, direction: String?, handle: ElementHandle?): String? {
        // Non-null because ui_scroll sets requiresTarget = true.
        handle!!
        val horizontal = direction == "left" || direction == "right"
        // Any false from canScroll is reported with the off-screen message.
        return if (ElementChecks.canScroll(handle, rotation, horizontal)) null else "${handle.element.name} is off-screen."
    }

    /**
     * Enabled state is checked before append is read, so a disabled input is refused even when
     * append is malformed.
     */
    private fun typeBlockReason(text: String, args: JsonObject, handle: ElementHandle?): String? {
        // Non-null because ui_type sets requiresTarget = true.
        handle!!
        if (!handle.element.enabled) return "${handle.element.name} is disabled."
        val append = JsonResults.getBooleanResult(args, "append").getOrThrow() == true
        // Whether the text replaces or is appended is passed to TypeSupport.accepts; false is
        // reported as "takes no text".
        return if (TypeSupport.accepts(handle, text, append)) null
        else "${handle.element.name} takes no text."
    }

    /**
     * Order matters: the window must exist, then BlockReasons.window may refuse, then
     * BlockReasons.keys. Only after both pass are the keys sent.
     */
    private fun keyBlockReason(window: Int, keys: KeyCombo, allowDestructive: Boolean, handle: ElementHandle?): String? {
        // For example, window 2 with two open windows (indexes 0 and 1) returns "No window 2.".
        val component = EdtRunner.windows().getOrNull(window) ?: return "No window $window."
        // A fresh snapshot taken in the same EDT call, so the window and focus checks see the
        // state the keys will land on.
        val elements = UiTreeSource.snapshot()
        BlockReasons.window(window, elements)?.let { return it }
        BlockReasons.keys(keys, ElementChecks.focusOf(window), allowDestructive, WindowFocus.of(window, elements))
            ?.let { return it }
        // Reached only when no refusal was found. Returning null then tells runAction the step
        // succeeded.
        ElementChecks.applyKeys(component, keys)
        return null
    }

    /**
     * Runs on the EDT from keyTool. An index with no window counts as gone, which skips the 600 ms
     * settle wait.
     */
    private fun isWindowGone(index: Int): Boolean {
        val window = EdtRunner.windows().getOrNull(index) ?: return true
        return EdtRunner.isGone(window)
    }

    /** Full snapshot (needs the EDT), taken before and after the action. */
    private fun collectElements(): List<UiElement> = UiTreeSource.snapshot()

    /**
     * Null when Destinations.current() is null, which the destinations tool reports as no open
     * project.
     */
    private fun listDestinations(): List<Destinations.Item>? = Destinations.current()?.items()

    /**
     * For example, id "home" with label "Home" gives "home — Home".
     */
    private fun formatDestination(destination: Destinations.Item): CharSequence = "${destination.id} — ${destination.label}"

    /** Window sizes `ui_window` can apply, as width × height. */
    val sizePresets: Map<String, Pair<Int, Int>> = mapOf(
        "compact" to (960 to 720),
        "workspace" to (1400 to 950),
    )

    /** `ui_*` MCP tools: the design tour, the window's look and the dev-build overrides. */
    fun designTools(): List<McpTool> = listOf(
        uiFeaturesTool(),
        designTokensTool(),
        windowTool(),
        simulateTool(),
        planTool(),
        gatesTool(),
        presetTool(),
        tourTool(),
        tourStatusTool(),
    )

    /** Every feature the tour visits. */
    private fun uiFeaturesTool() = FlowMcpTools.newTool(
        name = "ui_features",
        description = "Every feature of Dev Scenario the design tour visits: id, area, title, the " +
            "landmark that shows it, how a person gets there, and what it needs (a unit, scenario, " +
            "chain, device, git or a plugin).",
        schema = """{"type":"object","properties":{},"additionalProperties":false}""",
        tier = McpToolTier.READ,
    ) { McpToolResult.text(ToolFeatures.features().joinToString("\n", transform = ::describeFeature)) }

    /** Every colour and size the themes use. */
    private fun designTokensTool() = FlowMcpTools.newTool(
        name = "ui_design_tokens",
        description = "Dev Scenario's design tokens: every colour of the dark, light, liquid glass " +
            "and dark glass themes (#AARRGGBB) and the shared sizes (dp) and text sizes (sp). The " +
            "same values the UI draws with.",
        schema = """{"type":"object","properties":{},"additionalProperties":false}""",
        tier = McpToolTier.READ,
    ) {
        // Builds one block per theme, then one "sizes:" block, each entry indented by two spaces.
        val text = buildString {
            // Outer map key is the theme, inner entries are token name to value.
            for ((theme, colours) in DesignTokens.colours()) {
                append("$theme:").append('\n')
                // For example, a token named bg with value #FF000000 gives "  bg #FF000000".
                for ((name, value) in colours) append("  $name $value").append('\n')
            }
            append("sizes:").append('\n')
            // Sizes are shared by all themes, so they are listed once after the theme blocks.
            for ((name, value) in DesignTokens.sizes()) append("  $name $value").append('\n')
        }
        // Drops the newline after the last size.
        McpToolResult.text(text.trimEnd())
    }

    /**
     * Each of theme, navigation and size is optional and applied independently. Only reason is
     * required.
     */
    @Suppress("LongMethod") // One checked step per setting.
    private fun windowTool() = FlowMcpTools.newTool(
        name = "ui_window",
        description = "Set how Dev Scenario looks before screenshots: `theme` dark, light, glass " +
            "(liquid glass), glass_dark (dark glass), track_day or track_night; `navigation` side " +
            "or top; `size` compact (960x720) or workspace (1400x950). These are the user's own " +
            "settings: say so in `reason` and put them back when done. Needs an allowed session.",
        schema = """{"type":"object","properties":{"theme":{"type":"string","enum":["dark","light","glass","glass_dark","track_day","track_night"]},"navigation":{"type":"string","enum":["side","top"]},"size":{"type":"string","enum":["compact","workspace"]},"reason":{"type":"string"}},"required":["reason"],"additionalProperties":false}""",
        tier = McpToolTier.RUN,
    ) { args ->
        val values = runCatching {
            // All four are read as strings in one pass: a non-string value for any of them fails
            // the whole call.
            listOf("theme", "navigation", "size", "reason")
                .associateWith { JsonResults.getStringResult(args, it).getOrThrow() }
        }.getOrElse { return@newTool McpToolResult.error(it.message ?: "Bad arguments.") }
        val theme = values["theme"]
        val navigation = values["navigation"]
        val size = values["size"]
        val reason = values["reason"]
        // Checked before the choices are validated, so a call without a reason changes nothing.
        if (reason.isNullOrBlank()) return@newTool McpToolResult.error("reason is required.")

        // Case-insensitive match on enum names, with UNSET excluded. For example, "GLASS_DARK"
        // matches and "unset" is rejected.
        val themeChoice = theme?.let { name ->
            ThemeChoice.entries.find { it != ThemeChoice.UNSET && it.name.equals(name, ignoreCase = true) }
                ?: return@newTool McpToolResult.error("theme is dark, light, glass, glass_dark, track_day or track_night.")
        }
        // Also case-insensitive: "TOP" matches.
        val navChoice = navigation?.let { name ->
            NavChoice.entries.find { it.name.equals(name, ignoreCase = true) }
                ?: return@newTool McpToolResult.error("navigation is side or top.")
        }
        // Unlike theme, the size lookup is case-sensitive. For example, "Compact" gives the error
        // and an absent size gives null.
        val sized = size?.let { sizePresets[it] }
            ?: if (size != null) return@newTool McpToolResult.error("size is compact or workspace.") else null

        // Session checked only after every value is valid, so a bad value never prompts the user.
        ActionSession.check(reason)?.let { return@newTool McpToolResult.error(it) }
        // Applied in order theme, navigation, size. Size runs on the EDT and is skipped if
        // EdtRunner.window() is null.
        themeChoice?.let { WindowSettings.setTheme(it) }
        navChoice?.let { WindowSettings.setNavigation(it) }
        sized?.let { (w, h) -> EdtRunner.onEdt { EdtRunner.window()?.setSize(w, h) } }

        // Records the raw values given, joined by ", ". For example, theme dark and size compact
        // give "dark, compact".
        ActionSession.record("window", listOfNotNull(theme, navigation, size).joinToString(), reason)
        // The same example gives "Done: theme dark, compact.". With no settings the message is
        // "Done: nothing to change.", after the session check and record still ran.
        val changes = listOfNotNull(
            theme?.let { "theme $it" },
            navigation?.let { "navigation $it" },
            size,
        ).joinToString()
        McpToolResult.text("Done: ${changes.ifEmpty { "nothing to change" }}.")
    }

    /**
     * The description lists SimulatedScreens.all() once, when the tool is built.
     */
    private fun simulateTool() = FlowMcpTools.newTool(
        name = "ui_simulate",
        description = "Show a screen that clicking can't reach, with sample data, over Dev Scenario: " +
            "${SimulatedScreens.all().joinToString { "${it.id} (${it.label})" }}. `off` (or " +
            "ui_navigate close) ends it. Display only: the real licence and remote gates are " +
            "untouched. Dev build only. Needs an allowed session.",
        schema = """{"type":"object","properties":{"state":{"type":"string"},"reason":{"type":"string"}},"required":["state","reason"],"additionalProperties":false}""",
        tier = McpToolTier.RUN,
    ) { args ->
        val (state, reason) = runCatching {
            // Both are read in one runCatching, so either being wrongly typed fails the call.
            JsonResults.getStringResult(args, "state").getOrThrow() to
                JsonResults.getStringResult(args, "reason").getOrThrow()
        }.getOrElse { return@newTool McpToolResult.error(it.message ?: "Bad arguments.") }
        // Checks run in order: state, reason, dev build, session. A non-dev build never prompts
        // for a session.
        if (state.isNullOrBlank()) return@newTool McpToolResult.error("state is required.")
        if (reason.isNullOrBlank()) return@newTool McpToolResult.error("reason is required.")
        if (!SimulatedScreens.isDevBuild()) {
            return@newTool McpToolResult.error("Simulated screens are only available in the dev build.")
        }
        ActionSession.check(reason)?.let { return@newTool McpToolResult.error(it) }
        // activate returns null on success or a message. "off" goes through the same call.
        val problem = EdtRunner.onEdt { SimulatedScreens.activate(state) }
        if (problem != null) return@newTool McpToolResult.error(problem)
        // Recorded only after activation succeeded.
        ActionSession.record("simulate", state, reason)
        McpToolResult.text(
            if (state == "off") "Simulation ended."
            else "Showing $state. Call ui_screenshot or ui_tree to see it.",
        )
    }

    /**
     * The description lists Plan.all() by name when the tool is built.
     */
    private fun planTool() = FlowMcpTools.newTool(
        name = "ui_plan",
        description = "Pretend the license unlocks a plan, to check locked plugins, plan chips, " +
            "MCP, mutation and multi-device in a dev copy: " +
            "${Plan.all().joinToString { it.name }}, or `real` to use the real license. The app " +
            "reacts through its real gates; no license file is touched. The MCP server itself " +
            "always stays available in a dev copy, so a plan without MCP can still be undone " +
            "with `real`. Dev build only. Needs an allowed session.",
        schema = """{"type":"object","properties":{"plan":{"type":"string"},"reason":{"type":"string"}},"required":["plan","reason"],"additionalProperties":false}""",
        tier = McpToolTier.RUN,
    ) { args ->
        val (plan, reason) = runCatching {
            // plan may still be null here: there is no required check before the lookup below.
            JsonResults.getStringResult(args, "plan").getOrThrow() to
                JsonResults.getStringResult(args, "reason").getOrThrow()
        }.getOrElse { return@newTool McpToolResult.error(it.message ?: "Bad arguments.") }
        // Reason is checked before the dev-build check, so a missing reason is reported even in a
        // release build.
        if (reason.isNullOrBlank()) return@newTool McpToolResult.error("reason is required.")
        if (!PlanOverrides.isDevBuild()) {
            return@newTool McpToolResult.error("Plan overrides are only available in the dev build.")
        }
        // Exact, case-sensitive name match.
        val chosen = Plan.all().firstOrNull { it.name == plan }
        // A null plan fails both tests and gets the list of valid names. "real" leaves chosen null
        // and goes on.
        if (chosen == null && plan != "real") {
            return@newTool McpToolResult.error("plan is one of ${Plan.all().joinToString { it.name }}, or real.")
        }
        ActionSession.check(reason)?.let { return@newTool McpToolResult.error(it) }
        // null means the real license, so "real" clears the override.
        PlanOverrides.use(chosen)
        // Records the name as given, "real" included.
        ActionSession.record("plan", plan.orEmpty(), reason)
        McpToolResult.text(if (chosen == null) "Using the real license." else "Pretending ${chosen.displayName}.")
    }

    /**
     * Each flag may be omitted to keep its current value. reset and reloadPolicy act on top of
     * that.
     */
    @Suppress("CyclomaticComplexMethod") // A branch per setting; all validation sits here.
    private fun gatesTool() = FlowMcpTools.newTool(
        name = "ui_gates",
        description = "Pretend remote gates in a dev copy, to check the kill switch, required and " +
            "suggested updates, a plugin turned off, and the managed-update grace: killSwitch, " +
            "updateRequired, updateSuggested (booleans), pluginsOff (plugin ids), graceOver " +
            "(boolean: the requirement was first seen long ago). Omitted fields keep their value; " +
            "`reset` clears everything; `reloadPolicy` re-reads managed-policy.json. The app " +
            "computes the outcome through its real gates. Dev build only. Needs an allowed session.",
        schema = """{"type":"object","properties":{"killSwitch":{"type":"boolean"},"updateRequired":{"type":"boolean"},"updateSuggested":{"type":"boolean"},"pluginsOff":{"type":"array","items":{"type":"string"}},"graceOver":{"type":"boolean"},"reset":{"type":"boolean"},"reloadPolicy":{"type":"boolean"},"reason":{"type":"string"}},"required":["reason"],"additionalProperties":false}""",
        tier = McpToolTier.RUN,
    ) { args ->
        val reason = JsonResults.getStringResult(args, "reason").getOrNull()
        // getOrNull turns a wrongly typed reason into "reason is required." instead of a type
        // error.
        if (reason.isNullOrBlank()) return@newTool McpToolResult.error("reason is required.")
        if (!GateOverrides.isDevBuild()) {
            return@newTool McpToolResult.error("Gate overrides are only available in the dev build.")
        }
        // Unlike ui_window, the session is checked before the other fields are read, so malformed
        // flags can fail after the user was asked.
        ActionSession.check(reason)?.let { return@newTool McpToolResult.error(it) }

        // Only an explicit true resets; absent or false keeps the current state as the base.
        val reset = JsonArgs.getBoolean(args, "reset") == true
        // The nullable booleans keep null for absent, which applyGateOverrides reads as "keep the
        // current value".
        val killSwitch = JsonArgs.getBoolean(args, "killSwitch")
        val updateRequired = JsonArgs.getBoolean(args, "updateRequired")
        val updateSuggested = JsonArgs.getBoolean(args, "updateSuggested")
        val graceOver = JsonArgs.getBoolean(args, "graceOver")
        // A failure with no message yields an empty error text.
        val pluginsOff = JsonArgs.getStrings(args, "pluginsOff")
            .getOrElse { return@newTool McpToolResult.error(it.message ?: "") }
        // Valid ids are those in the plugin catalog's current value.
        val known = PluginCatalog.state.value.map { it.id }
        // For example, pluginsOff ["a","x"] with catalog ids {a,b} leaves ["x"] and the call is
        // refused before anything changes.
        val unknown = pluginsOff.orEmpty().minus(known.toSet())
        if (unknown.isNotEmpty()) {
            return@newTool McpToolResult.error("Unknown plugin ids: ${unknown.joinToString()}.")
        }

        // The new state is derived from the current one in a single update call.
        GateOverrides.update { current ->
            current.applyGateOverrides(reset, killSwitch, updateRequired, updateSuggested, pluginsOff, graceOver)
        }
        // The policy is reloaded after the overrides are applied, and only on an explicit true.
        if (JsonArgs.getBoolean(args, "reloadPolicy") == true) ManagedPolicy.reload()

        // Records the whole resulting state's text, not just the fields that were sent.
        ActionSession.record("gates", GateOverrides.state.value.toString(), reason)
        McpToolResult.text("Gates now: ${GateOverrides.state.value}. Call ui_screenshot to see the result.")
    }

    /**
     * A preset sets plan, gates, clock and policy in one call. The dev-build test uses
     * PlanOverrides, as ui_plan does.
     */
    private fun presetTool() = FlowMcpTools.newTool(
        name = "ui_preset",
        description = "Set a whole test situation in a dev copy at once (plan, remote gates, update " +
            "clock, managed policy): ${PresetCatalog.all().joinToString { it.name }}, or `reset` for " +
            "the real license and real gates. The app reacts through its real gates. Dev build " +
            "only. Needs an allowed session.",
        schema = """{"type":"object","properties":{"preset":{"type":"string"},"reason":{"type":"string"}},"required":["preset","reason"],"additionalProperties":false}""",
        tier = McpToolTier.RUN,
    ) { args ->
        val reason = JsonResults.getStringResult(args, "reason").getOrNull()
        // getOrNull: a wrongly typed reason counts as missing.
        if (reason.isNullOrBlank()) return@newTool McpToolResult.error("reason is required.")
        if (!PlanOverrides.isDevBuild()) {
            return@newTool McpToolResult.error("Presets are only available in the dev build.")
        }
        // An absent preset becomes an empty name and has to pass PresetCatalog.contains like any
        // other.
        val preset = JsonArgs.getString(args, "preset").orEmpty()
        if (!PresetCatalog.contains(preset)) {
            return@newTool McpToolResult.error("preset is one of ${PresetCatalog.all().joinToString { it.name }}, or reset.")
        }
        ActionSession.check(reason)?.let { return@newTool McpToolResult.error(it) }
        // A non-null result from applyPreset is an error message and skips the record.
        PresetCatalog.applyPreset(preset)?.let { return@newTool McpToolResult.error(it) }
        ActionSession.record("preset", preset, reason)
        McpToolResult.text("Preset $preset applied. Call ui_screenshot to see the result.")
    }

    /**
     * Starts the tour in the background and returns right away. Progress is read through
     * ui_tour_status.
     */
    @Suppress("CyclomaticComplexMethod") // Flat input parsing.
    private fun tourTool() = FlowMcpTools.newTool(
        name = "ui_tour",
        description = "Capture every Dev Scenario feature for mockups: visits each one from " +
            "ui_features like a person would and writes a design bundle (manifest.json, tokens.json, " +
            "per feature a screenshot at 1x and 2x and its elements) to a folder. Runs in the " +
            "background: follow it with ui_tour_status. `themes` [dark, light, glass, glass_dark] " +
            "captures each; `only` limits to feature ids or areas; `use` picks the unit, scenario " +
            "and chain to show (names from ui_destinations; default the project's first: pick ones " +
            "with content). Needs an allowed session; Stop ends it.",
        schema = """{"type":"object","properties":{"themes":{"type":"array","items":{"type":"string","enum":["dark","light","glass","glass_dark"]}},"only":{"type":"array","items":{"type":"string"}},"use":{"type":"object","properties":{"unit":{"type":"string"},"scenario":{"type":"string"},"chain":{"type":"string"}},"additionalProperties":false},"reason":{"type":"string"}},"required":["reason"],"additionalProperties":false}""",
        tier = McpToolTier.RUN,
    ) { args ->
        val reason = JsonResults.getStringResult(args, "reason").getOrNull()
        // Unlike the other dev tools, there is no dev-build check here; reason and session are the
        // only gates shown.
        if (reason.isNullOrBlank()) return@newTool McpToolResult.error("reason is required.")
        val themes = JsonArgs.getStringsOrEmpty(args, "themes")
            .getOrElse { return@newTool McpToolResult.error(it.message ?: "") }
        // Converted to a set when passed on, so repeated ids collapse.
        val only = JsonArgs.getStringsOrEmpty(args, "only")
            .getOrElse { return@newTool McpToolResult.error(it.message ?: "") }
        // Failures from parseUse always carry a message, from error or require, so the
        // force-unwrap holds.
        val use = parseUse(args).getOrElse { return@newTool McpToolResult.error(it.message!!) }
        // The session is asked only after themes, only and use have all parsed.
        ActionSession.check(reason)?.let { return@newTool McpToolResult.error(it) }
        // start returns a message when the tour can't begin, or null when it started.
        TourRunner.start(themes, only.toSet(), reason, use)?.let { return@newTool McpToolResult.error(it) }
        // The bundle folder is read from the state start has just set.
        McpToolResult.text("Tour started, writing to ${TourRunner.state.value.bundle}. Call ui_tour_status to follow it.")
    }

    /** Reads `use` into the unit, scenario and chain names the tour shows. */
    private fun parseUse(json: JsonObject): Result<Map<String, String>> = runCatching {
        // No "use" key means an empty map, so the tour's own defaults apply.
        val node = json["use"] ?: return@runCatching emptyMap()
        // Any non-object value, for example an array, fails with this message.
        val obj = node as? JsonObject
            ?: error("use must be an object: {unit, scenario, chain}.")
        // Each entry must be a known kind with a non-blank string. For example,
        // {"unit":"checkout"} gives unit → checkout.
        obj.entries.associate { (kind, value) ->
            require(kind in useKinds) { "use takes unit, scenario and chain, not $kind." }
            // Numbers, booleans, null and blank strings all fail: only a JSON string with content
            // passes.
            val name = (value as? JsonPrimitive)
                ?.takeIf { it.isString && it.content.isNotBlank() }
                ?.content
                ?: error("use.$kind must be a name.")
            kind to name
        }
    }

    /**
     * The three keys parseUse accepts inside "use".
     */
    private val useKinds = setOf("unit", "scenario", "chain")

    /**
     * A plain read of TourRunner.state, with no session and no reason.
     */
    private fun tourStatusTool() = FlowMcpTools.newTool(
        name = "ui_tour_status",
        description = "Progress of the design tour: features done of total, captured and skipped, " +
            "the bundle folder, and any error. When done, read manifest.json in the folder: " +
            "features (with screenshots and element files), skipped (with reasons) and " +
            "notInTour (landmarks the tour doesn't reach).",
        schema = """{"type":"object","properties":{},"additionalProperties":false}""",
        tier = McpToolTier.READ,
    ) {
        val status = TourRunner.state.value
        // A null bundle means no tour has ever started.
        if (status.bundle == null) return@newTool McpToolResult.text("No tour has run yet. Start one with ui_tour.")
        // While running, a null phase shows as "starting". For example: "Tour running (starting):
        // 0/12 done, 0 captured, 0 skipped. Bundle: …".
        val running = if (status.running) "running (${status.phase ?: "starting"})" else "finished"
        // The stop reason is appended only when present, after the bundle.
        val stopped = status.stopReason?.let { ". Stopped: $it" }.orEmpty()
        McpToolResult.text(
            "Tour $running: ${status.done}/${status.total} done, ${status.captured} captured, " +
                "${status.skipped} skipped. Bundle: ${status.bundle}$stopped",
        )
    }

    // One line per feature: id, area, title, landmark, steps and needs.
    private fun describeFeature(feature: ToolFeatures.Feature): String {
        // Steps are joined with arrows, each described by ToolFeatures.describeElement.
        val steps = feature.steps.joinToString(" → ", transform = ToolFeatures::describeElement)
        // The needs suffix is left out when the feature needs nothing.
        val needs = if (feature.needs.isNotEmpty()) "; needs ${feature.needs.joinToString()}" else ""
        // For example: "id [area] title — landmark X; step → step; needs unit".
        return "${feature.id} [${feature.area}] ${feature.title} — landmark ${feature.landmark}; $steps$needs"
    }

    /**
     * Merges the optional overrides into a gate state. Each null argument keeps the base value.
     */
    private fun GateState.applyGateOverrides(
        reset: Boolean,
        killSwitch: Boolean?,
        updateRequired: Boolean?,
        updateSuggested: Boolean?,
        pluginsOff: List<String>?,
        graceOver: Boolean?,
    ): GateState {
        // reset starts from a default GateState, so the given fields are applied on top of a
        // cleared state.
        val base = if (reset) GateState() else this
        // For example, reset with killSwitch true gives the defaults with only the kill switch on.
        return base.copy(
            killSwitch = killSwitch ?: base.killSwitch,
            updateRequired = updateRequired ?: base.updateRequired,
            updateSuggested = updateSuggested ?: base.updateSuggested,
            pluginsOff = pluginsOff?.toSet() ?: base.pluginsOff,
            graceDays = if (graceOver == null) base.graceDays else if (graceOver) 365 else null,
        )
    }

    /**
     * MCP tools that read Dev Scenario's own UI: a state summary, the element tree
     * and a PNG of its window. The ui_state tool followed by the tools from [stateFreeReadTools].
     */
    fun readTools(appState: AppState): List<McpTool> = listOf(uiState(appState)) + stateFreeReadTools()

    /** The UI tools that need no app state: ui_tree and ui_screenshot. */
    fun stateFreeReadTools(): List<McpTool> = listOf(uiTree(), uiScreenshot())

    /**
     * A label per window (class name and size) plus the `UiTreeSource` roots,
     * read together on the EDT for [uiState].
     */
    private fun windowsAndPopups(): Pair<List<String>, List<UiNode>> {
        // One label per window, in EdtRunner.windows() order; ui_state numbers them from 0. For
        // example: "JFrame 1400x950".
        val labels = EdtRunner.windows().map { window ->
            "${window.javaClass.simpleName} ${window.width}x${window.height}"
        }
        // Windows and roots are read in the same EDT call, so they describe the same moment.
        return labels to UiTreeSource.roots()
    }

    /**
     * Joins one EDT read of windows and roots with app state read off the EDT. Popups and dialogs
     * are the roots flagged as such, and focus is the first focused node of the flattened trees.
     * Unit runs counts those with status RUNNING. Every empty part prints a placeholder, for
     * example "Windows: 0: JFrame 960x720; …", and then "Focused: nothing" when no node has focus.
     */
    private fun uiState(appState: AppState): McpTool = FlowMcpTools.newTool(
        name = "ui_state",
        description =
            "What Dev Scenario's own UI shows right now: its windows and their sizes, " +
                "the open dialogs and popups, the focused element, the selected device and any " +
                "run or strength check in progress. Start here before ui_tree or ui_screenshot.",
        schema = """{"type":"object","properties":{},"additionalProperties":false}""",
        tier = McpToolTier.READ,
        handler = {
            val (windows, nodes) = EdtRunner.onEdt { windowsAndPopups() }
            val openLayers = nodes.filter { it.isPopup || it.isDialog }
            val focused = nodes.flatMap(UiTreeSource::flatten).firstOrNull { it.focused }
            val unitRuns = appState.unitRuns.tracker.runs.value
                .values.count { it.status == RunStatus.RUNNING }
            val windowsText =
                windows.mapIndexed { i, w -> "$i: $w" }.joinToString("; ").ifEmpty { "none" }
            val dialogsText = openLayers.joinToString { UiTreeFormatter.describe(it) }
                .ifEmpty { "none" }
            val focusedText = focused?.let(UiTreeFormatter::describe) ?: "nothing"
            val deviceText = appState.devices.selectedDevice.value
                ?.let { "${it.displayName} (${it.serial})" } ?: "none selected"
            val checkText = appState.strengthCheck.current.value
                ?.let { "${it.label} · ${it.stage.name.lowercase()}" } ?: "none"
            McpToolResult.text(
                "Windows: $windowsText\n" +
                    "Open dialogs and popups: $dialogsText\n" +
                    "Focused: $focusedText\n" +
                    "Device: $deviceText\n" +
                    "Unit runs in progress: $unitRuns\n" +
                    "Strength check: $checkText",
            )
        },
    )

    /**
     * Roots are read on the EDT and formatted off it. No roots gives the no-window error before
     * scope is looked at, and a scope that findSubtree can't find is reported with a hint to call
     * again without scope.
     */
    private fun uiTree(): McpTool = FlowMcpTools.newTool(
        name = "ui_tree",
        description =
            "Dev Scenario's own UI as a tree, one line per element: [id] role \"text\" " +
                "(description) @x,y widthxheight in dp from the window's top-left, then flags " +
                "(clickable, input, disabled, focused, selected, on/off, dialog, popup). Popups " +
                "and dialogs are separate layers. Ids in [] are stable ui ids where the app " +
                "names the element, else #window.node ids valid for this session only. Use " +
                "`scope` to read one dialog or panel, `interactiveOnly` to list just what can " +
                "be clicked or typed into.",
        schema =
            """{"type":"object","properties":{"scope":{"type":"string","description":"Element id whose subtree to show"},"interactiveOnly":{"type":"boolean","default":false}},"additionalProperties":false}""",
        tier = McpToolTier.READ,
        untrustedSource = "Dev Scenario's UI (it shows project, device and network text)",
        handler = { args ->
            val scope = JsonArgs.getStringResult(args, "scope").getOrElse { return@newTool McpToolResult.error(it.message!!) }
            val interactiveOnly = JsonArgs.getBooleanResult(args, "interactiveOnly").getOrElse { return@newTool McpToolResult.error(it.message!!) } ?: false
            val roots = EdtRunner.onEdt { UiTreeSource.roots() }
            if (roots.isEmpty()) return@newTool McpToolResult.error("Dev Scenario has no window on screen.")
            val subtree = UiTreeFormatter.findSubtree(roots, scope)
                ?: return@newTool McpToolResult.error(
                    "No element $scope. Call ui_tree without scope to see the ids.",
                )
            McpToolResult.text(UiTreeFormatter.format(subtree, interactiveOnly))
        },
    )

    /**
     * Window defaults to 0 and scale to 1. Scale is checked against 1..2 here as well as by the
     * schema, before any capture is tried. A Failure becomes an error with its message.
     */
    private fun uiScreenshot(): McpTool = FlowMcpTools.newTool(
        name = "ui_screenshot",
        description =
            "A PNG of Dev Scenario's own window (never the Mac's screen; other windows on top " +
                "don't show). Popups and dialogs inside the window are included. `target`: an " +
                "element id from ui_tree to capture only it (e.g. a dialog). `scale`: 1 = the " +
                "size the UI is laid out in (dp, default), 2 = full Retina detail.",
        schema =
            """{"type":"object","properties":{"target":{"type":"string"},"window":{"type":"integer","default":0},"scale":{"type":"integer","enum":[1,2],"default":1}},"additionalProperties":false}""",
        tier = McpToolTier.READ,
        handler = { args ->
            val window = JsonArgs.getIntResult(args, "window").getOrElse { return@newTool McpToolResult.error(it.message!!) } ?: 0
            val target = JsonArgs.getStringResult(args, "target").getOrElse { return@newTool McpToolResult.error(it.message!!) }
            val scale = JsonArgs.getIntResult(args, "scale").getOrElse { return@newTool McpToolResult.error(it.message!!) } ?: 1
            if (scale !in 1..2) return@newTool McpToolResult.error("scale must be 1 or 2.")

            when (val captured = ScreenshotCapturer.capture(window, target, scale)) {
                is ScreenshotCapturer.Result.Success -> {
                    val png = captured.png
                    val base64 = Base64.getEncoder().encodeToString(png.bytes)
                    // The target is appended only when one was given.
                    val suffix = if (target != null) " · $target" else ""
                    // Image first, then a caption. For example: "1920x1440 px · window 0 ·
                    // settings".
                    McpToolResult(
                        listOf(
                            McpContent.Image(base64),
                            McpContent.Text("${png.width}x${png.height} px · window $window$suffix"),
                        ),
                    )
                }
                is ScreenshotCapturer.Result.Failure -> McpToolResult.error(captured.message)
            }
        },
    )
}
