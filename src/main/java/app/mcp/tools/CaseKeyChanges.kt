package app.mcp.tools

import ge.devtool.app.model.CaseKeys
import kotlinx.serialization.json.JsonObject

/**
 * Targeted update of a scenario's linked test case key: one scenario, one field.
 */
object CaseKeyChanges {

    /**
     * Extracts the proposed case key from the tool arguments.
     *
     * The key is trimmed; an empty key clears the link.
     *
     * Returns a success holding null when the parameter is absent (there is no
     * change to apply), `Change(null)` to clear the link and a failure when the
     * key fails [CaseKeys.validate].
     */
    fun parseExternalKey(obj: JsonObject): Result<Change?> {
        val raw = JsonArgs.getString(obj, "externalKey")
            ?: return Result.success(null)
        val key = raw.trim()
        // Whitespace-only input trims to empty, so it clears the link instead of failing
        // validation.
        if (key.isEmpty()) return Result.success(Change(null))
        // A non-null result from validate is the error text. Null means the key is accepted.
        return CaseKeys.validate(key)?.let { error ->
            Result.failure(IllegalArgumentException("externalKey: $error"))
        } ?: Result.success(Change(key))
    }

    /**
     * Applies a parsed change to the scenario. Returns a human-readable change
     * description, or null when there is nothing to do (no key provided, or the
     * provided key equals the current one).
     */
    fun applyChange(appState: AppState, scenario: ScenarioDefinition, change: Change?): String? {
        change ?: return null
        // Re-sending the current key, or clearing a link that is already null, writes nothing and
        // reports no change.
        if (change.key == scenario.caseKey) return null
        appState.caseKeys.update(scenario.key, change.key)
        // A null on either side prints as "none", e.g. "case none → X" when a first link is added.
        return "case ${scenario.caseKey ?: "none"} → ${change.key ?: "none"}"
    }

    /**
     * Lists the other scenarios linked to [caseKey]. Empty when [caseKey] is
     * null or no other scenario uses it. Informative only: it says what the
     * action affects, it does not condition it.
     */
    fun describeOtherScenarios(appState: AppState, key: String, caseKey: String?): String {
        if (caseKey == null) return ""
        val others = appState.caseKeys.scenarios.value
            .filter { it.key != key && it.caseKey == caseKey }
        if (others.isEmpty()) return ""
        return " Other scenarios linked to $caseKey: ${others.joinToString { "'${it.name}' (${it.key})" }}; their results are reported to the same case."
    }

    /** The result of [parseExternalKey]: the target link state. Null key = no link. */
    data class Change(
        val key: String?,
    )
}
