package app.mcp.tools

import ge.devtool.app.e2e.engine.E2eCommand
import ge.devtool.app.e2e.engine.E2eFlowInput
import ge.devtool.app.e2e.engine.FlowCommandParser
import ge.devtool.app.plugin.api.mcp.McpToolTier
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/**
 * Scans a flow for risky commands: `shell`, file pushes, media adds, app installs and opening links.
 * A flow containing one of these is raised to the CONTROL tier.
 */
object McpFlowRiskClassifier {
    /** Command names treated as risky; also matched lexically in the flow text. */
    val riskyTools: List<String> = listOf("shell", "pushFile", "addMedia", "installApp", "openLink")

    /**
     * Finds a risky name at the start of a line, optionally quoted and in any case, followed by
     * `(`, `:` or the line end, so `  "Shell": ls` counts as a match.
     */
    private val toolCallPattern: Regex = Regex(
        "(?m)^\\s*[\"']?(${riskyTools.joinToString("|")})[\"']?\\s*(\\(|:|$)",
        RegexOption.IGNORE_CASE,
    )

    /**
     * Lists the risks of a flow against [deviceInfo]. An empty list means the flow is not risky; anything else
     * escalates it to CONTROL.
     *
     * A unit flow is split into its units and each unit is judged on its own; any other flow is checked against
     * [files] and its inlined text is judged. Exempt tools named in the text appear as `@name`. Findings are
     * deduplicated, and a flow that does not parse yields `unparsable flow`.
     */
    fun explainRisks(resolvedFlow: String, deviceInfo: DeviceInfo?, files: List<FileEntry>): List<String> {
        if (FlowUnits.hasUnits(resolvedFlow)) {
            // A split failure leaves the whole flow unparsable.
            val units = runCatching {
                FlowUnits.splitUnits(resolvedFlow, FlowChecker.summarize(files))
            }.getOrElse { return listOf("unparsable flow") }
            // One unit that fails to parse makes the whole flow unparsable. Exempt mentions are
            // read from the full text, not per unit.
            return (
                units.flatMap { collectCommandTypes(it, deviceInfo) ?: return listOf("unparsable flow") } +
                    exemptMentions(resolvedFlow, deviceInfo).map { "@$it" }
                ).distinct()
        }
        // Reaching Functions here throws, because unit flows have already returned above.
        return when (val classification = FlowChecker.checkFlow(resolvedFlow, files)) {
            is FlowChecker.FlowResult.Invalid -> listOf("unparsable flow")
            is FlowChecker.FlowResult.Functions -> error("a functions unit is judged above")
            is FlowChecker.FlowResult.Flow ->
                collectCommandTypes(classification.inlined, deviceInfo) ?: listOf("unparsable flow")
        }
    }

    /**
     * Risks in [source] for one judged unit, or null when the text does not parse. The command parser supplies
     * command types, the lexical pass adds risky tools it never saw, `DYLD_` environment keys are reported as they
     * are, and an exempt tool named in the text is reported as `@name`.
     */
    private fun collectCommandTypes(source: String, deviceInfo: DeviceInfo?): List<String>? {
        // Any parser exception counts as unparsable, not as risk-free.
        val commands = runCatching { parseCommands(source) }.getOrElse { return null }
        val findings =
            commands.map { it.commandType } +
                toolCallPattern.findAll(source).map { it.groupValues[1] }
        // Maps each match back to its spelling in riskyTools, so `SHELL` is reported as `shell`.
        // Names that are not risky drop out.
        return (
            findings.mapNotNull { name -> riskyTools.firstOrNull { it.equals(name, ignoreCase = true) } } +
                commands.filterIsInstance<EnvCommand>().flatMap { env ->
                    env.environment().keys.filter { it.startsWith("DYLD_") }
                } +
                exemptMentions(source, deviceInfo).map { "@$it" }
            ).distinct()
    }

    private fun parseCommands(source: String): List<E2eCommand> {
        val flow = E2eFlowInput(HELPER_FLOW_NAME, HELPER_FLOW_ID, source)
        val parser = FlowCommandParser(lenient = true)
        val declarations = parser.parseDeclarations(flow)
        // Both halves of the declarations are scanned as well, so a risky command there is still
        // counted.
        val commands = parser.parse(flow) + declarations.first + declarations.second
        return expandNested(commands)
    }

    /**
     * Keeps each command and recurses into its bodies, so risky commands nested at any depth are
     * counted.
     */
    private fun expandNested(commands: List<E2eCommand>): List<E2eCommand> = FlowCommandParser.walk(commands)

    /** The exempt tool names of [deviceInfo] that [source] names as commands. */
    private fun exemptMentions(source: String, deviceInfo: DeviceInfo?): Set<String> {
        val exempt = deviceInfo?.exemptTools().orEmpty()
        // With no exempt tools, the text is never scanned.
        if (exempt.isEmpty()) return emptySet()
        val named =
            CommandPatterns.commandNamePattern().findAll(source).map { it.groupValues[1] } +
                CommandPatterns.prefixedCommandPattern().findAll(source).map { it.groupValues[2] }
        // The linked set keeps names in first-seen order and keeps each name once.
        return named.filterTo(linkedSetOf()) { it in exempt }
    }

    /**
     * Raises [base] to at least CONTROL when the `source` flow in [body] has any risk; returns [base] otherwise.
     */
    fun escalateTier(
        body: JsonObject,
        base: McpToolTier,
        deviceInfo: DeviceInfo?,
        files: List<FileEntry>,
    ): McpToolTier {
        // A missing, non-primitive or JSON null `source` leaves [base] unchanged.
        val flow = (body["source"] as? JsonPrimitive)?.contentOrNull ?: return base
        // A base already above CONTROL is kept.
        return if (explainRisks(flow, deviceInfo, files).isEmpty()) base else maxOf(base, McpToolTier.CONTROL)
    }

    private const val HELPER_FLOW_NAME: String = "mcp-risk"

    private const val HELPER_FLOW_ID: String = "mcp-risk"
}
