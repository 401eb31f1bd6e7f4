package app.mcp.tools

import ge.devtool.app.plugin.api.mcp.McpTool
import ge.devtool.app.plugin.api.mcp.McpToolResult
import ge.devtool.app.plugin.api.mcp.McpToolTier
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** `ui_*` MCP tools. */
internal object UiTools2 {

    /** Window sizes `ui_window` can apply, as width × height. */
    val sizePresets: Map<String, Pair<Int, Int>> = mapOf(
        "compact" to (960 to 720),
        "workspace" to (1400 to 950),
    )

    fun getTools(): List<McpTool> = listOf(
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
        // Each theme prints as a header followed by indented "name value" lines, then a shared
        // "sizes:" block.
        val tokens = DesignTokens.colours()
        val text = buildString {
            for ((theme, colours) in tokens) {
                append("$theme:").append('\n')
                for ((name, value) in colours) append("  $name $value").append('\n')
            }
            append("sizes:").append('\n')
            // Sizes print as floats, so a size of 12 shows as 12.0.
            for ((name, value) in DesignTokens.sizes()) append("  $name ${value.toFloat()}").append('\n')
        }
        // trimEnd drops the newline after the last line.
        McpToolResult.text(text.trimEnd())
    }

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
            // Any argument that fails to read aborts the whole call with that failure's message.
            listOf("theme", "navigation", "size", "reason")
                .associateWith { JsonResults.getStringResult(args, it).getOrThrow() }
        }.getOrElse { return@newTool McpToolResult.error(it.message ?: "Bad arguments.") }
        val theme = values["theme"]
        val navigation = values["navigation"]
        val size = values["size"]
        val reason = values["reason"]
        if (reason.isNullOrBlank()) return@newTool McpToolResult.error("reason is required.")

        // UNSET is never selectable. The match ignores case, so "DARK" is accepted as well as
        // "dark".
        val themeChoice = theme?.let { name ->
            ThemeChoice.entries.find { it != ThemeChoice.UNSET && it.name.equals(name, ignoreCase = true) }
                ?: return@newTool McpToolResult.error("theme is dark, light, glass, glass_dark, track_day or track_night.")
        }
        val navChoice = navigation?.let { name ->
            NavChoice.entries.find { it.name.equals(name, ignoreCase = true) }
                ?: return@newTool McpToolResult.error("navigation is side or top.")
        }
        // An unknown size is an error, while an omitted size stays null and changes nothing.
        val sized = size?.let { sizePresets[it] }
            ?: if (size != null) return@newTool McpToolResult.error("size is compact or workspace.") else null

        // The audit check runs only after every argument is valid, so a bad value is rejected
        // before any setting changes. The settings then apply in order: theme, navigation, size.
        ActionSession.check(reason)?.let { return@newTool McpToolResult.error(it) }
        themeChoice?.let { WindowSettings.setTheme(it) }
        navChoice?.let { WindowSettings.setNavigation(it) }
        // The resize runs on the EDT, and only when a size was given.
        sized?.let { (w, h) -> EdtRunner.onEdt { EdtRunner.window()?.setSize(w, h) } }

        // A record is written even when nothing changes; its detail is then an empty string.
        ActionSession.record("window", listOfNotNull(theme, navigation, size).joinToString(), reason)
        val changes = listOfNotNull(
            theme?.let { "theme $it" },
            navigation?.let { "navigation $it" },
            size,
        ).joinToString()
        // For example, theme dark with size compact gives "Done: theme dark, compact.".
        McpToolResult.text("Done: ${changes.ifEmpty { "nothing to change" }}.")
    }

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
            JsonResults.getStringResult(args, "state").getOrThrow() to
                JsonResults.getStringResult(args, "reason").getOrThrow()
        }.getOrElse { return@newTool McpToolResult.error(it.message ?: "Bad arguments.") }
        if (state.isNullOrBlank()) return@newTool McpToolResult.error("state is required.")
        if (reason.isNullOrBlank()) return@newTool McpToolResult.error("reason is required.")
        // The dev-build check comes before the audit check, so other builds never consult it.
        if (!SimulatedScreens.isDevBuild()) {
            return@newTool McpToolResult.error("Simulated screens are only available in the dev build.")
        }
        ActionSession.check(reason)?.let { return@newTool McpToolResult.error(it) }
        // activate runs on the EDT and returns a problem text, or null on success. The audit
        // record is written only on success.
        val problem = EdtRunner.onEdt { SimulatedScreens.activate(state) }
        if (problem != null) return@newTool McpToolResult.error(problem)
        ActionSession.record("simulate", state, reason)
        McpToolResult.text(
            if (state == "off") "Simulation ended."
            else "Showing $state. Call ui_screenshot or ui_tree to see it.",
        )
    }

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
            JsonResults.getStringResult(args, "plan").getOrThrow() to
                JsonResults.getStringResult(args, "reason").getOrThrow()
        }.getOrElse { return@newTool McpToolResult.error(it.message ?: "Bad arguments.") }
        if (reason.isNullOrBlank()) return@newTool McpToolResult.error("reason is required.")
        if (!PlanOverrides.isDevBuild()) {
            return@newTool McpToolResult.error("Plan overrides are only available in the dev build.")
        }
        // Plan names match exactly and are case-sensitive, unlike theme. "real" matches no plan,
        // so chosen stays null, and use(null) means the real license.
        val chosen = Plan.all().firstOrNull { it.name == plan }
        if (chosen == null && plan != "real") {
            return@newTool McpToolResult.error("plan is one of ${Plan.all().joinToString { it.name }}, or real.")
        }
        ActionSession.check(reason)?.let { return@newTool McpToolResult.error(it) }
        PlanOverrides.use(chosen)
        // plan can't be null here, because a null plan with no match is rejected above; orEmpty
        // only satisfies the type.
        ActionSession.record("plan", plan.orEmpty(), reason)
        McpToolResult.text(if (chosen == null) "Using the real license." else "Pretending ${chosen.displayName}.")
    }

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
        // reason is read with getOrNull, so a reason that fails to read reports "reason is
        // required." rather than its own error.
        if (reason.isNullOrBlank()) return@newTool McpToolResult.error("reason is required.")
        if (!GateOverrides.isDevBuild()) {
            return@newTool McpToolResult.error("Gate overrides are only available in the dev build.")
        }
        // The audit check runs before the gate arguments are parsed. A bad pluginsOff still stops
        // the call before any gate changes.
        ActionSession.check(reason)?.let { return@newTool McpToolResult.error(it) }

        // Only an explicit true resets; absent and false both keep the current state.
        val reset = JsonArgs.getBoolean(args, "reset") == true
        val killSwitch = JsonArgs.getBoolean(args, "killSwitch")
        val updateRequired = JsonArgs.getBoolean(args, "updateRequired")
        val updateSuggested = JsonArgs.getBoolean(args, "updateSuggested")
        val graceOver = JsonArgs.getBoolean(args, "graceOver")
        val pluginsOff = JsonArgs.getStrings(args, "pluginsOff")
            .getOrElse { return@newTool McpToolResult.error(it.message ?: "") }
        val known = PluginCatalog.state.value.map { it.id }
        // Every id must be a known plugin, or nothing is applied.
        val unknown = pluginsOff.orEmpty().minus(known.toSet())
        if (unknown.isNotEmpty()) {
            return@newTool McpToolResult.error("Unknown plugin ids: ${unknown.joinToString()}.")
        }

        GateOverrides.update { current ->
            current.applyGateOverrides(reset, killSwitch, updateRequired, updateSuggested, pluginsOff, graceOver)
        }
        // The policy reload happens after the overrides, whether or not reset was given.
        if (JsonArgs.getBoolean(args, "reloadPolicy") == true) ManagedPolicy.reload()

        // The state is read after the update, so the record and the reply show the result, not the
        // request.
        ActionSession.record("gates", GateOverrides.state.value.toString(), reason)
        McpToolResult.text("Gates now: ${GateOverrides.state.value}. Call ui_screenshot to see the result.")
    }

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
        if (reason.isNullOrBlank()) return@newTool McpToolResult.error("reason is required.")
        // Presets are gated on the same dev-build check as plan overrides.
        if (!PlanOverrides.isDevBuild()) {
            return@newTool McpToolResult.error("Presets are only available in the dev build.")
        }
        val preset = JsonArgs.getString(args, "preset").orEmpty()
        if (!PresetCatalog.contains(preset)) {
            return@newTool McpToolResult.error("preset is one of ${PresetCatalog.all().joinToString { it.name }}, or reset.")
        }
        ActionSession.check(reason)?.let { return@newTool McpToolResult.error(it) }
        // applyPreset returns an error text or null. The preset is recorded only when it applied.
        PresetCatalog.applyPreset(preset)?.let { return@newTool McpToolResult.error(it) }
        ActionSession.record("preset", preset, reason)
        McpToolResult.text("Preset $preset applied. Call ui_screenshot to see the result.")
    }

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
        if (reason.isNullOrBlank()) return@newTool McpToolResult.error("reason is required.")
        val themes = JsonArgs.getStringsOrEmpty(args, "themes")
            .getOrElse { return@newTool McpToolResult.error(it.message ?: "") }
        val only = JsonArgs.getStringsOrEmpty(args, "only")
            .getOrElse { return@newTool McpToolResult.error(it.message ?: "") }
        // parseUse throws only through error and require, and both always carry a message.
        val use = parseUse(args).getOrElse { return@newTool McpToolResult.error(it.message!!) }
        ActionSession.check(reason)?.let { return@newTool McpToolResult.error(it) }
        // Empty themes or only lists pass through to the runner. Duplicate ids in `only` collapse
        // in the set. start returns an error text, or null once the tour has begun.
        TourRunner.start(themes, only.toSet(), reason, use)?.let { return@newTool McpToolResult.error(it) }
        // The bundle is read from the state that start has just set.
        McpToolResult.text("Tour started, writing to ${TourRunner.state.value.bundle}. Call ui_tour_status to follow it.")
    }

    /** Reads `use` into the unit, scenario and chain names the tour shows. */
    private fun parseUse(json: JsonObject): Result<Map<String, String>> = runCatching {
        // An absent `use` gives an empty map, which leaves the choice to the tour. A JSON null is
        // present but is not an object, so it fails the next check.
        val node = json["use"] ?: return@runCatching emptyMap()
        val obj = node as? JsonObject
            ?: error("use must be an object: {unit, scenario, chain}.")
        // Each key must be unit, scenario or chain, and each value must be a non-blank JSON
        // string; numbers and booleans fail the isString check. For example, {"unit":"Main"}
        // becomes {unit=Main}.
        obj.entries.associate { (kind, value) ->
            require(kind in useKinds) { "use takes unit, scenario and chain, not $kind." }
            val name = (value as? JsonPrimitive)
                ?.takeIf { it.isString && it.content.isNotBlank() }
                ?.content
                ?: error("use.$kind must be a name.")
            kind to name
        }
    }

    private val useKinds = setOf("unit", "scenario", "chain")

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
        // A null bundle means no tour has started since launch.
        if (status.bundle == null) return@newTool McpToolResult.text("No tour has run yet. Start one with ui_tour.")
        // While running, a null phase shows as "starting".
        val running = if (status.running) "running (${status.phase ?: "starting"})" else "finished"
        val stopped = status.stopReason?.let { ". Stopped: $it" }.orEmpty()
        McpToolResult.text(
            "Tour $running: ${status.done}/${status.total} done, ${status.captured} captured, " +
                "${status.skipped} skipped. Bundle: ${status.bundle}$stopped",
        )
    }

    // One line per feature: id, area, title, landmark, steps and needs.
    private fun describeFeature(feature: ToolFeatures.Feature): String {
        // Steps join with arrows, for example "A → B → C".
        val steps = feature.steps.joinToString(" → ", transform = ToolFeatures::describeElement)
        // The needs part is left out when a feature needs nothing.
        val needs = if (feature.needs.isNotEmpty()) "; needs ${feature.needs.joinToString()}" else ""
        return "${feature.id} [${feature.area}] ${feature.title} — landmark ${feature.landmark}; $steps$needs"
    }

    private fun GateState.applyGateOverrides(
        reset: Boolean,
        killSwitch: Boolean?,
        updateRequired: Boolean?,
        updateSuggested: Boolean?,
        pluginsOff: List<String>?,
        graceOver: Boolean?,
    ): GateState {
        // Reset starts from a fresh GateState and then layers the other arguments on top, so reset
        // with killSwitch true gives the defaults with only the kill switch on. An omitted field
        // keeps its value from that base. An explicit empty pluginsOff clears the set. graceOver
        // true sets graceDays to 365, false clears it, and omitted keeps it.
        val base = if (reset) GateState() else this
        return base.copy(
            killSwitch = killSwitch ?: base.killSwitch,
            updateRequired = updateRequired ?: base.updateRequired,
            updateSuggested = updateSuggested ?: base.updateSuggested,
            pluginsOff = pluginsOff?.toSet() ?: base.pluginsOff,
            graceDays = if (graceOver == null) base.graceDays else if (graceOver) 365 else null,
        )
    }
}
