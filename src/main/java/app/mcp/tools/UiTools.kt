package app.mcp.tools

import ge.devtool.app.plugin.api.mcp.McpContent
import ge.devtool.app.plugin.api.mcp.McpTool
import ge.devtool.app.plugin.api.mcp.McpToolResult
import ge.devtool.app.plugin.api.mcp.McpToolTier
import java.util.Base64
import kotlinx.coroutines.delay
import kotlinx.serialization.json.JsonObject

/**
 * The UI action tools (click/type/key/scroll/hover/navigate) and ui_destinations.
 * Actions are gated and audited; ui_destinations is not.
 */
internal object UiTools {

    fun listTools(): List<McpTool> = listOf(
        destinationsTool(),
        navigateTool(),
        clickTool(),
        typeTool(),
        keyTool(),
        scrollTool(),
        hoverTool(),
    )

    private fun destinationsTool() = FlowMcpTools.newTool(
        name = "ui_destinations",
        description = "Every place in Dev Scenario ui_navigate can go to now, by id, with the project's real names: tabs, units, scenarios, chains, settings sections, dialogs and panels, plugin tabs, and the Run Mutation and History dialogs of a unit, scenario or chain. Empty on the Welcome screen (no project open).",
        schema = """{"type":"object","properties":{},"additionalProperties":false}""",
        tier = McpToolTier.READ,
    ) {
        // null means no project is open and is returned as an error. An open project with no items
        // yields an empty text result.
        val destinations = EdtRunner.onEdt { listDestinations() } ?: return@newTool McpToolResult
            .error("No project is open: the Welcome screen has no destinations. Open a project first.")
        McpToolResult.text(destinations.joinToString("\n") { formatDestination(it) })
    }

    private fun navigateTool() = FlowMcpTools.newTool(
        name = "ui_navigate",
        description = "Go to a place in Dev Scenario by its id from ui_destinations (e.g. home, unit:checkout, scenario:Sample regression, settings:license, palette, runMutation:unit:checkout). Closes open dialogs and popups first, so the place looks the same every time. Needs `reason` (shown to the user in a banner and kept in the audit log). The first action asks the user to allow a session. Refused inside approvals, MCP settings, the licence and the terminal: ask the user to do those steps. Returns what changed: dialogs or popups opened or closed, focus.",
        schema = """{"type":"object","properties":{"to":{"type":"string"},"reason":{"type":"string","description":"Why: what this step is for, shown to the user"},"screenshot":{"type":"boolean","default":false,"description":"Return a screenshot after the step"}},"required":["to","reason"],"additionalProperties":false}""",
        tier = McpToolTier.RUN,
    ) { args ->
        val to = JsonResults.getStringResult(args, "to")
            .getOrElse { return@newTool McpToolResult.error(it.message ?: "Bad to.") }
            ?: return@newTool McpToolResult.error("to is required: an id from ui_destinations.")
        // The destination id is put into the tool name so the audit log records where the step
        // went.
        runAction(args, toolName = "navigate:$to", requiresTarget = false) { navigateBlockReason(to, it) }
    }

    private fun clickTool() = FlowMcpTools.newTool(
        name = "ui_click",
        description = "Click an element of Dev Scenario's own UI, like a person would (a real pointer click at its centre). Refused when it is disabled, under an open dialog or popup, or destructive (delete, clear, remove, uninstall, reset, undo, push…) unless `allowDestructive` is true. Needs `reason` (shown to the user in a banner and kept in the audit log). The first action asks the user to allow a session. Refused inside approvals, MCP settings, the licence and the terminal: ask the user to do those steps. Returns what changed: dialogs or popups opened or closed, focus.",
        schema = """{"type":"object","properties":{"target":{"type":"string","description":"Element id from ui_tree"},"reason":{"type":"string","description":"Why: what this step is for, shown to the user"},"allowDestructive":{"type":"boolean","default":false},"screenshot":{"type":"boolean","default":false,"description":"Return a screenshot after the step"}},"required":["target","reason"],"additionalProperties":false}""",
        tier = McpToolTier.RUN,
    ) { args ->
        runAction(args, toolName = "click", requiresTarget = true) { clickBlockReason(args, it) }
    }

    private fun typeTool() = FlowMcpTools.newTool(
        name = "ui_type",
        description = "Type text into an input of Dev Scenario's own UI (replaces its text unless `append`). Needs `reason` (shown to the user in a banner and kept in the audit log). The first action asks the user to allow a session. Refused inside approvals, MCP settings, the licence and the terminal: ask the user to do those steps. Returns what changed: dialogs or popups opened or closed, focus.",
        schema = """{"type":"object","properties":{"target":{"type":"string","description":"Element id from ui_tree"},"text":{"type":"string"},"append":{"type":"boolean","default":false},"reason":{"type":"string","description":"Why: what this step is for, shown to the user"},"screenshot":{"type":"boolean","default":false,"description":"Return a screenshot after the step"}},"required":["target","text","reason"],"additionalProperties":false}""",
        tier = McpToolTier.CONTROL,
    ) { args ->
        val text = JsonResults.getStringResult(args, "text").getOrElse { return@newTool McpToolResult.error(it.message ?: "Bad text.") }
            ?: return@newTool McpToolResult.error("text is required.")
        runAction(args, toolName = "type", requiresTarget = true) { typeBlockReason(text, args, it) }
    }

    private fun keyTool() = FlowMcpTools.newTool(
        name = "ui_key",
        description = "Press a key or shortcut in Dev Scenario where its keyboard focus is: Escape, Enter, Tab, Up/Down, Cmd+K (palette), Cmd+N, Alt+I, Shift+Tab, F1… One combo per call. Refused unless `allowDestructive`: Enter or Space on a focused destructive button, and Backspace, Delete or Cmd+Z outside a text field. Needs `reason` (shown to the user in a banner and kept in the audit log). The first action asks the user to allow a session. Refused inside approvals, MCP settings, the licence and the terminal: ask the user to do those steps. Returns what changed: dialogs or popups opened or closed, focus.",
        schema = """{"type":"object","properties":{"keys":{"type":"string"},"window":{"type":"integer","default":0},"allowDestructive":{"type":"boolean","default":false},"reason":{"type":"string","description":"Why: what this step is for, shown to the user"},"screenshot":{"type":"boolean","default":false,"description":"Return a screenshot after the step"}},"required":["keys","reason"],"additionalProperties":false}""",
        tier = McpToolTier.CONTROL,
    ) { args ->
        val keys = runCatching { KeyCombo.parse(JsonResults.getStringResult(args, "keys").getOrThrow() ?: "") }
            .getOrElse { return@newTool McpToolResult.error(it.message ?: "Bad keys.") }
        // The window index defaults to 0, the first entry of EdtRunner.windows().
        val window = JsonResults.getIntResult(args, "window").getOrElse { return@newTool McpToolResult.error(it.message ?: "Bad window.") } ?: 0
        // Only true allows destructive keys; missing or false both refuse them.
        val allowDestructive = JsonResults.getBooleanResult(args, "allowDestructive")
            .getOrElse { return@newTool McpToolResult.error(it.message!!) } == true
        // With a session, give the window time to settle; if it is already gone, skip the wait.
        if (!JsonArgs.getString(args, "reason").isNullOrBlank() && ActionSession.awaitSession() && !EdtRunner.onEdt { isWindowGone(window) }) delay(600)
        runAction(args, toolName = "key", requiresTarget = false) {
            keyBlockReason(window, keys, allowDestructive, it)
        }
    }

    private fun scrollTool() = FlowMcpTools.newTool(
        name = "ui_scroll",
        description = "Scroll the list or panel under an element: `direction` up, down, left or right, `amount` wheel steps (default 3). Needs `reason` (shown to the user in a banner and kept in the audit log). The first action asks the user to allow a session. Refused inside approvals, MCP settings, the licence and the terminal: ask the user to do those steps. Returns what changed: dialogs or popups opened or closed, focus.",
        schema = """{"type":"object","properties":{"target":{"type":"string","description":"Element id from ui_tree"},"direction":{"type":"string","enum":["up","down","left","right"]},"amount":{"type":"integer","default":3},"reason":{"type":"string","description":"Why: what this step is for, shown to the user"},"screenshot":{"type":"boolean","default":false,"description":"Return a screenshot after the step"}},"required":["target","direction","reason"],"additionalProperties":false}""",
        tier = McpToolTier.RUN,
    ) { args ->
        val direction = JsonResults.getStringResult(args, "direction").getOrElse { return@newTool McpToolResult.error(it.message ?: "Bad direction.") }
        // The amount is clamped to 1..50 steps: a missing amount gives 3, 0 gives 1 and 200 gives
        // 50.
        val steps = (JsonResults.getIntResult(args, "amount").getOrElse { return@newTool McpToolResult.error(it.message ?: "Bad amount.") } ?: 3).coerceIn(1, 50)
        // Positive wheel rotation scrolls down or right; negative, up or left.
        val rotation = if (direction == "up" || direction == "left") -steps else steps
        runAction(args, toolName = "scroll", requiresTarget = true) { scrollBlockReason(rotation, direction, it) }
    }

    private fun hoverTool() = FlowMcpTools.newTool(
        name = "ui_hover",
        description = "Move the pointer over an element (shows its tooltip or hover state). Needs `reason` (shown to the user in a banner and kept in the audit log). The first action asks the user to allow a session. Refused inside approvals, MCP settings, the licence and the terminal: ask the user to do those steps. Returns what changed: dialogs or popups opened or closed, focus.",
        schema = """{"type":"object","properties":{"target":{"type":"string","description":"Element id from ui_tree"},"reason":{"type":"string","description":"Why: what this step is for, shown to the user"},"screenshot":{"type":"boolean","default":false,"description":"Return a screenshot after the step"}},"required":["target","reason"],"additionalProperties":false}""",
        tier = McpToolTier.RUN,
    ) { args -> runAction(args, toolName = "hover", requiresTarget = true) { hoverBlockReason(it) } }

    /** Runs one UI action: checks the arguments and the session, asks [transform] for a block reason on the EDT, logs the step, and returns what changed. */
    private suspend fun runAction(
        args: JsonObject,
        toolName: String,
        requiresTarget: Boolean,
        transform: (ElementHandle?) -> String?,
    ): McpToolResult {
        // getOrThrow inside runCatching turns a wrongly typed reason, target or screenshot into an
        // error result rather than an exception.
        val (reason, targetId, wantScreenshot) = runCatching {
            Triple(
                JsonResults.getStringResult(args, "reason").getOrThrow(),
                JsonResults.getStringResult(args, "target").getOrThrow(),
                JsonResults.getBooleanResult(args, "screenshot").getOrThrow() == true,
            )
        }.getOrElse { return McpToolResult.error(it.message ?: "Bad arguments.") }

        // Blank or missing reasons are rejected before awaitSession, so a bad call never triggers
        // the session request.
        if (reason.isNullOrBlank()) return McpToolResult.error("reason is required: say what this step is for.")
        if (requiresTarget && targetId.isNullOrBlank()) {
            return McpToolResult.error("target is required: an element id from ui_tree.")
        }

        // The session answer is only remembered for the short wait below; the action is not
        // stopped here. Whether it runs is decided by the isActive check on the EDT.
        val noSession = !ActionSession.awaitSession()
        // Reject before snapshotting.
        ActionSession.checkReason(reason)?.let { return McpToolResult.error(it) }
        // Wait briefly when no session was active yet.
        if (noSession) delay(300)

        // Snapshot before so we can report dialogs/popups and focus the action opened or closed.
        val before = EdtRunner.onEdt { collectElements() }
        // Only tools that require a target get a handle, so navigate and key always receive null.
        // The handle!! in the click, hover, scroll and type checks relies on this and on the
        // blank-target check above.
        val block = runOnUiThread(targetId.takeIf { requiresTarget }, transform)

        // A refused step is still audited, with its reason prefixed by "REFUSED:". It returns
        // without the settle delay or the after-snapshot.
        if (block != null) {
            ActionSession.log(toolName, targetId, reason, outcome = "REFUSED: $block")
            return McpToolResult.error(block)
        }
        // A successful step is logged without an outcome argument.
        ActionSession.log(toolName, targetId, reason)
        delay(300) // let the UI settle, then read what the action changed.
        // This is the same UI tree snapshot as the before-snapshot, so ResultDescriber compares
        // like with like.
        val after = EdtRunner.onEdt { collectAllElements() }
        // For example, target "b12" gives "Done: click b12. …". Navigate has no target, and its id
        // is already in the tool name, as in "Done: navigate:home. …".
        val target = targetId?.let { " $it" } ?: ""
        val result = "Done: $toolName$target. ${ResultDescriber.describe(before, after)}"
        return textOrScreenshot(result, wantScreenshot)
    }

    /** Runs [transform] on the EDT against the resolved [target]; returns a block reason or null. */
    private suspend fun runOnUiThread(
        target: String?,
        transform: (ElementHandle?) -> String?,
    ): String? = EdtRunner.onEdt { runOnElement(target, transform) }

    /**
     * The isActive check comes before the id is parsed, so a stopped session refuses even an
     * invalid target.
     */
    private fun runOnElement(target: String?, transform: (ElementHandle?) -> String?): String? {
        // Re-check right before acting so a stopped session takes effect between steps.
        if (!ActionSession.isActive()) return "The user stopped the session. Ask before using Dev Scenario's UI again."
        // An id that ElementChecks.parse rejects is refused with its message before transform
        // runs.
        val handle = target?.let { id -> ElementChecks.parse(id).getOrElse { return it.message } }
        // Exceptions thrown inside a check become the refusal text, or "failed" when they have no
        // message. This includes a badly typed allowDestructive or append read with getOrThrow.
        return runCatching { transform(handle) }.getOrElse { it.message ?: "failed" }
    }

    /** Returns a screenshot as MCP image content alongside the text result, or plain text when not requested or not captured. */
    private suspend fun textOrScreenshot(text: String, wantScreenshot: Boolean): McpToolResult {
        // If capture does not return Captured, the plain text result is returned without an image.
        if (!wantScreenshot) return McpToolResult.text(text)
        val image = ScreenshotCapturer.capture() as? ScreenshotCapturer.Result.Success
            ?: return McpToolResult.text(text) // No image captured: keep the text result.
        // MCP image content carries the captured bytes as standard Base64.
        val base64 = Base64.getEncoder().encodeToString(image.png.bytes)
        return McpToolResult(
            listOf(
                McpContent.Text(text),
                McpContent.Image(base64),
            ),
        )
    }

    /**
     * BlockReasons.click is consulted first, and allowDestructive only counts when it is exactly
     * true.
     */
    private fun clickBlockReason(args: JsonObject, handle: ElementHandle?): String? {
        handle!!
        val allowDestructive = JsonResults.getBooleanResult(args, "allowDestructive").getOrThrow() == true
        return BlockReasons.click(handle.element, allowDestructive)
            ?: if (ElementChecks.check(handle) == null) "${handle.element.name} can't be clicked." else null
    }

    private fun hoverBlockReason(handle: ElementHandle?): String? {
        handle!!
        return if (ElementChecks.isOnScreen(handle)) null else "${handle.element.name} is off-screen."
    }

    /**
     * The handle is unused here, because navigate runs without a target. A null result from
     * navigate means the step went ahead.
     */
    private fun navigateBlockReason(to: String, handle: ElementHandle?): String? {
        val session = Destinations.current() ?: return "No project is open. Open a project first."
        return session.navigate(to)
    }

    private fun scrollBlockReason(rotation: Int, direction: String?, handle: ElementHandle?): String? {
        handle!!
        // A missing direction is treated as vertical with positive rotation, which scrolls down.
        val horizontal = direction == "left" || direction == "right"
        return if (ElementChecks.canScroll(handle, rotation, horizontal)) null else "${handle.element.name} is off-screen."
    }

    private fun typeBlockReason(text: String, args: JsonObject, handle: ElementHandle?): String? {
        handle!!
        // The enabled check comes before append is read, so a disabled input is refused whatever
        // append holds.
        if (!handle.element.enabled) return "${handle.element.name} is disabled."
        val append = JsonResults.getBooleanResult(args, "append").getOrThrow() == true
        return if (TypeSupport.accepts(handle, text, append)) null
        else "${handle.element.name} takes no text."
    }

    private fun keyBlockReason(window: Int, keys: KeyCombo, allowDestructive: Boolean, handle: ElementHandle?): String? {
        // A missing or negative index gives "No window N." The window and key checks both run
        // before applyKeys, so a refused combo is never pressed.
        val component = EdtRunner.windows().getOrNull(window) ?: return "No window $window."
        val elements = UiTreeSource.snapshot()
        BlockReasons.window(window, elements)?.let { return it }
        BlockReasons.keys(keys, ElementChecks.focusOf(window), allowDestructive, WindowFocus.of(window, elements))
            ?.let { return it }
        ElementChecks.applyKeys(component, keys)
        return null
    }

    /**
     * An index with no window counts as gone, so the key tool skips its 600 ms wait.
     */
    private fun isWindowGone(index: Int): Boolean {
        val window = EdtRunner.windows().getOrNull(index) ?: return true
        return EdtRunner.isGone(window)
    }

    /** Full snapshot (needs the EDT), taken before the action. */
    private fun collectElements(): List<UiElement> = UiTreeSource.snapshot()

    /** Full snapshot (needs the EDT), taken after the action. */
    private fun collectAllElements(): List<UiElement> = UiTreeSource.snapshot()

    private fun listDestinations(): List<Destinations.Item>? = Destinations.current()?.items()

    /**
     * Each destination becomes one line of the form "id — label".
     */
    private fun formatDestination(destination: Destinations.Item): CharSequence = "${destination.id} — ${destination.label}"
}
