/*
 * Exposes a read-tier MCP tool that finds one scenario in the app state's store and returns the
 * lint provider's advice on it as JSON text. The handler passes both optional string arguments to
 * findScenario, which returns a Result. On success the scenario is evaluated and encoded, and an
 * empty encoding becomes a "nothing to report" line. On failure the exception message becomes a
 * tool error.
 */
package app.mcp.tools

import ge.devtool.app.plugin.api.mcp.McpTool
import ge.devtool.app.plugin.api.mcp.McpToolResult
import ge.devtool.app.plugin.api.mcp.McpToolTier

/** review_scenario: the same advice as [LintProvider.evaluate], on request. */
internal object ScenarioReviewTools {

    /**
     * Builds the tool. The scenario is looked up by `scenarioId`, or else by its trimmed name,
     * ignoring case; a missing or ambiguous match comes back as a tool error.
     */
    fun buildTool(state: AppState, provider: LintProvider): McpTool = FlowMcpTools.newTool(
        name = "review_scenario",
        description = "Review a scenario by `scenarioId` or `name`: every unit's lint " +
            "warnings, likely copies of existing units (especially in the shared module, " +
            "often common) with the unit to reuse, placement issues (a folder named after " +
            "its module, shared steps outside the shared module) and retry loops that " +
            "reset the app where the scenario should start clean, and " +
            "dismissInterruptingDialogs left on at the scenario's end. All advice; " +
            "save_scenario and update_scenario add the same review to their replies.",
        schema = """{"type":"object","properties":{"scenarioId":{"type":"string"},"name":{"type":"string"}},"additionalProperties":false}""",
        tier = McpToolTier.READ,
    ) { args ->
        findScenario(state, JsonArgs.getString(args, "scenarioId"), JsonArgs.getString(args, "name"))
            .fold(
                onSuccess = { scenario: ScenarioDefinition ->
                    McpToolResult.text(JsonEncoder.encode(provider.evaluate(scenario)).ifEmpty { "Nothing to report for '${scenario.name}'." })
                },
                onFailure = { error -> McpToolResult.error(error.message ?: "") },
            )
    }

    /**
     * A given scenarioId takes priority: the name is not consulted, even if the id matches
     * nothing.
     */
    private fun findScenario(
        state: AppState,
        scenarioId: String?,
        name: String?,
    ): Result<ScenarioDefinition> {
        // Reads the store's scenario list as it stands at call time.
        val scenarios = state.store().scenarios().value
        if (scenarioId != null) {
            val match = scenarios.firstOrNull { it.id == scenarioId }
            return if (match != null) Result.success(match)
            else failure("No scenario with scenarioId '$scenarioId'. Call get_project_structure.")
        }
        // A null, empty or whitespace-only name trims to empty and falls through to the final
        // failure; for example, "  Login " becomes "Login" and matches "login".
        val trimmed = name?.trim().orEmpty()
        if (trimmed.isNotEmpty()) {
            val matches = scenarios.filter { it.name.equals(trimmed, ignoreCase = true) }
            // Duplicate names are not resolved here: the reply lists every matching id so the
            // caller can retry with scenarioId.
            return when (matches.size) {
                0 -> failure("No scenario named '$trimmed'. Call get_project_structure.")
                1 -> Result.success(matches.single())
                else -> failure(
                    "Several scenarios are named '$trimmed' (" +
                        matches.joinToString { it.id } + "): pass `scenarioId`.",
                )
            }
        }
        return failure("Pass `scenarioId` or `name`.")
    }

    /**
     * Generic so it fits any Result return; each failure wraps an IllegalArgumentException whose
     * message the tool shows unchanged.
     */
    private fun <T> failure(message: String): Result<T> =
        Result.failure(IllegalArgumentException(message))
}
