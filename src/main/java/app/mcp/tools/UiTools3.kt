package app.mcp.tools

import ge.devtool.app.plugin.api.mcp.McpContent
import ge.devtool.app.plugin.api.mcp.McpTool
import ge.devtool.app.plugin.api.mcp.McpToolResult
import ge.devtool.app.plugin.api.mcp.McpToolTier
import java.util.Base64

/**
 * MCP tools that read Dev Scenario's own UI: a state summary, the element tree
 * and a PNG of its window.
 */
internal object UiTools3 {
    /** The ui_state tool followed by the tools from [default]. */
    fun create(appState: AppState): List<McpTool> = listOf(uiStateReading(appState)) + default()

    /** The UI tools that need no app state: ui_tree and ui_screenshot. */
    fun default(): List<McpTool> = listOf(uiTree(), uiScreenshot())

    /**
     * A label per window (class name and size) plus the `UiTreeSource` roots,
     * read together on the EDT for [uiStateReading].
     */
    private fun windowsAndPopups(): Pair<List<String>, List<UiNode>> {
        // Each label is the class name, then the size, e.g. a 1280 by 800 window gives "<name>
        // 1280x800".
        val labels = EdtRunner.windows().map { window ->
            "${window.javaClass.simpleName} ${window.width}x${window.height}"
        }
        // Roots are read in the same EDT call as the window labels, so both describe one moment of
        // the UI.
        return labels to UiTreeSource.roots()
    }

    /**
     * Takes no arguments. Windows are numbered from 0 in listing order. Empty window or layer
     * lists print "none". Only runs whose status is Running are counted.
     */
    private fun uiStateReading(appState: AppState): McpTool = FlowMcpTools.newTool(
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
     * A malformed argument, no window on screen or an unknown scope each return an error result
     * rather than an empty tree. interactiveOnly is false when absent.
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
     * Scale is range-checked here as well as in the schema, so a value outside 1..2 never reaches
     * the capturer. window defaults to 0 and scale to 1.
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
                    // Image content carries the PNG as Base64 text, which grows it by a third:
                    // 3,000 bytes become 4,000 characters.
                    val base64 = Base64.getEncoder().encodeToString(png.bytes)
                    // The target id is added to the caption only when one was given, e.g. "800x600
                    // px · window 0 · <target>".
                    val suffix = if (target != null) " · $target" else ""
                    // The image comes first, then a text caption with its pixel size and the
                    // window index.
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
