/*
 * Builds two MCP control tools that change what test runs use. `select_active` looks up every
 * requested app profile, param profile and translation language first, and only then calls the
 * setters and writes one audit entry. `bind_run_settings` checks the target scenario or chain,
 * then `resolveBind` reads state to build a `BindPlan` in which null means "leave this part
 * alone". Next, `applyToScenario` or `applyToChain` writes the profile, mocks and language to the
 * binding. Mock references go through `resolveMockGroups` and `resolveMockRules`, and
 * `BindPlan.resolve` merges the new groups or rules with what the binding already holds.
 */
package app.mcp.tools

import ge.devtool.app.model.MockGroup
import ge.devtool.app.model.MockSelection
import ge.devtool.app.model.NetworkMock
import ge.devtool.app.plugin.api.mcp.McpTool
import ge.devtool.app.plugin.api.mcp.McpToolResult
import ge.devtool.app.plugin.api.mcp.McpToolTier
import kotlinx.serialization.json.JsonObject

object RunSettingsTools {

    /**
     * Each `return@newTool` inside a `let` leaves the whole tool lambda, not just the `let`, so a
     * failed lookup ends the call before any setter below runs.
     */
    fun createSelectActiveTool(appProfiles: AppProfileState, paramProfiles: ParamProfileStore, repo: TranslationRepository): McpTool = ToolFactory.newTool(
        name = "select_active",
        description = "Choose what runs use by default: the active app profile, param profile and/or a " +
            "translation app's active language ({\"translationApp\": …, \"language\": …}). Only given fields change.",
        schema = """{"type":"object","properties":{"appProfile":{"type":"string"},"paramProfile":{"type":"string"},"translationApp":{"type":"string"},"language":{"type":"string"}},"additionalProperties":false}""",
        tier = McpToolTier.CONTROL
    ) { args ->
        val changed = mutableListOf<String>()
        // Matches an exact id or a case-insensitive name; with several matches the first in the
        // list wins. Every field is resolved before any changes, so an unknown one changes nothing.
        val appProfile = JsonArgs.getString(args, "appProfile")?.let { value ->
            appProfiles.profiles.value.firstOrNull { it.id == value || it.name.equals(value, ignoreCase = true) }
                ?: return@newTool McpToolResult.error("No app profile '$value'.")
        }
        val paramProfile = JsonArgs.getString(args, "paramProfile")?.let { value ->
            paramProfiles.profiles.value.firstOrNull { it.id == value || it.name.equals(value, ignoreCase = true) }
                ?: return@newTool McpToolResult.error("No param profile '$value'.")
        }
        // `translationApp` is only read when `language` is given; if it comes alone it is silently
        // ignored here, whereas `bind_run_settings` rejects it.
        val appLanguage = JsonArgs.getString(args, "language")?.let { language ->
            val app = ConfigHelper.findApp(repo, JsonArgs.getString(args, "translationApp"))
                ?: return@newTool McpToolResult.error(ConfigHelper.appNotFoundMessage(repo, JsonArgs.getString(args, "translationApp")))
            val code = ConfigHelper.findLanguageCode(app, language)
                ?: return@newTool McpToolResult.error("'${app.name}' has no language '$language'.")
            // The app and code are kept as a pair and destructured when the language is applied
            // below.
            app to code
        }
        // The setters run in a fixed order (app profile, param profile, language), and `changed`
        // records them in that order for the audit and the reply.
        appProfile?.let { profile ->
            appProfiles.setActive(profile.id)
            changed += "app profile '${profile.name}'"
        }
        paramProfile?.let { profile ->
            paramProfiles.setActive(profile.id)
            changed += "param profile '${profile.name}'"
        }
        appLanguage?.let { (app, code) ->
            repo.setLanguage(app.id, code)
            changed += "${app.name} language $code"
        }
        // With empty args every lookup is null, so nothing is set, and an error is returned
        // instead of an audit entry.
        if (changed.isEmpty()) return@newTool McpToolResult.error("Nothing to select.")
        ConfigHelper.logAudit("select_active", changed.joinToString())
        McpToolResult.text("Selected ${changed.joinToString()}.")
    }

    fun createBindRunSettingsTool(state: AppState, repo: TranslationRepository): McpTool = ToolFactory.newTool(
        name = "bind_run_settings",
        description = "Pin a device-config profile to a scenario or chain, so it always runs with it " +
            "regardless of what's active. Pass \"none\" to unpin. Test data is not pinned here: " +
            "a flow chooses its param profile with `use(@profile.<profile>)`. " +
            "`mockGroups` (names or ids from list_network_mocks) sets the mock groups active " +
            "while it runs — their mocks apply only then; [\"none\"] clears them. " +
            "`mockRules` (names or ids from list_network_mocks) picks single rules with no group: a " +
            "picked rule answers only in the runs of what picks it, and no longer everywhere; " +
            "[\"none\"] clears them. A picked rule in no group is then saved to the project folder " +
            "and goes by its name as id: list the mocks again before reusing an id. Each of the two " +
            "leaves the other as it is. Only bind mocks the user agreed to use for this scenario / " +
            "chain. `language` (name or code) is the translation language a run starts in, for " +
            "`translationApp` (name, id or prefix) or every app that has it; \"none\" unpins. It wins " +
            "over the detected app language; setLanguage steps can still switch during the run.",
        schema = """{"type":"object","properties":{"scenarioId":{"type":"string"},"chainId":{"type":"string"},"deviceConfigProfile":{"type":"string"},"mockGroups":{"type":"array","items":{"type":"string"}},"mockRules":{"type":"array","items":{"type":"string"}},"language":{"type":"string"},"translationApp":{"type":"string"}},"additionalProperties":false}""",
        tier = McpToolTier.CONTROL
    ) { args ->
        val scenarioId = JsonArgs.getString(args, "scenarioId")
        val chainId = JsonArgs.getString(args, "chainId")
        // This requires exactly one target: both absent (true == true) or both present (false ==
        // false) give this error.
        if ((scenarioId == null) == (chainId == null)) return@newTool McpToolResult.error("Pass exactly one of scenarioId or chainId.")
        if (scenarioId != null && state.bindings.scenarios.value.none { it.id == scenarioId }) return@newTool McpToolResult.error("No scenario '$scenarioId'.")
        if (chainId != null && state.bindings.chains.value.none { it.id == chainId }) return@newTool McpToolResult.error("No chain '$chainId'.")

        // `resolveBind` only reads state, so a failure here returns its message with no binding
        // changed.
        val plan = resolveBind(args, state, repo).getOrElse { return@newTool McpToolResult.error(it.message.orEmpty()) }
        // The check above guarantees exactly one id is non-null, so one of the two branches always
        // runs.
        if (scenarioId != null) applyToScenario(state, scenarioId, plan) else if (chainId != null) applyToChain(state, chainId, plan)
        // The audit detail is just the target id, not what was bound.
        ConfigHelper.logAudit("bind_run_settings", scenarioId ?: chainId.orEmpty())
        McpToolResult.text("Run settings updated for ${if (scenarioId != null) "scenario $scenarioId" else "chain $chainId"}.")
    }

    // What bind_run_settings computes before touching a binding. `null` leaves that
    // part of the binding alone.
    private class BindPlan(
        val profile: Result<String?>?,
        private val mockGroups: Set<String>?,
        private val mockRules: Set<String>?,
        val language: Result<Pair<String, String>?>?
    ) {
        /**
         * The binding's whole active set once this bind has been applied: given groups
         * or rules replace theirs, the other kind keeps what the binding already had.
         */
        fun resolve(current: Set<String>): Set<String>? {
            // Returning null when neither kind was passed makes the apply functions skip
            // `set*Mocks`. Example: current holds group g1 and rule r1, and the call passes only
            // `mockGroups` [g2]; the result combines {g2} with {r1}.
            if (mockGroups == null && mockRules == null) return null
            val groups = mockGroups ?: MockSelection.groups(current)
            val rules = mockRules ?: MockSelection.rules(current)
            return MockSelection.combine(groups, rules)
        }
    }

    /**
     * Everything a bind_run_settings call names, checked before a binding is touched.
     */
    private fun resolveBind(args: JsonObject, state: AppState, repo: TranslationRepository): Result<BindPlan> {
        // This is null when absent, `success(null)` for "none" (unpin), and `success(id)` to pin.
        val profile = JsonArgs.getString(args, "deviceConfigProfile")
            ?.let { resolveIdOrName(it, state.deviceConfigProfiles.value.map { p -> p.id to p.name }, "device-config profile") }
        // The message is always present because `resolveIdOrName` builds every failure with one.
        profile?.exceptionOrNull()?.let { return Result.failure(IllegalArgumentException(it.message!!)) }

        // A missing array yields null, which leaves that part untouched; a failure from reading
        // the array is returned as it is.
        val groups = JsonArgs.getStrings(args, "mockGroups").getOrElse { return Result.failure(it) }
            ?.let { names -> resolveMockGroups(state.network.groups.value, names).getOrElse {
                return Result.failure(IllegalArgumentException(it.message ?: "Unknown mock group"))
            } }
        val rules = JsonArgs.getStrings(args, "mockRules").getOrElse { return Result.failure(it) }
            ?.let { names -> resolveMockRules(state.network.mocks.value, names).getOrElse {
                return Result.failure(IllegalArgumentException(it.message ?: "Unknown mock rule"))
            } }
        // A blank or whitespace-only language counts as not given.
        val languageName = JsonArgs.getString(args, "language")?.trim()?.takeIf { it.isNotEmpty() }
        // `{"translationApp":"x"}` with no usable `language` fails here rather than being ignored.
        if (languageName == null && JsonArgs.getString(args, "translationApp") != null) {
            return Result.failure(IllegalArgumentException("`translationApp` needs a `language`."))
        }
        val language = languageName?.let {
            // `success(null)` tells the apply step to unpin the language.
            if (it.equals("none", ignoreCase = true)) Result.success<Pair<String, String>?>(null)
            else LanguageLookup.resolve(
                repo.state.value,
                JsonArgs.getString(args, "translationApp"),
                it
            )
        }
        // This is checked before the final emptiness test, so an unknown language fails even when
        // other fields were valid.
        language?.exceptionOrNull()?.let { return Result.failure(IllegalArgumentException(it.message ?: "Unknown language")) }

        // An empty `mockGroups` array resolves to an empty set, not null, so it still counts as
        // something to bind (it clears the groups).
        if (profile == null && groups == null && rules == null && language == null) {
            return Result.failure(IllegalArgumentException("Nothing to bind."))
        }
        return Result.success(BindPlan(profile, groups, rules, language))
    }

    private fun resolveIdOrName(
        value: String?, available: List<Pair<String, String>>, what: String
    ): Result<String?>? {
        if (value == null) return null
        // "none" in any case means unpin, so a profile literally named "none" can't be chosen.
        if (value.equals("none", ignoreCase = true)) return Result.success(null)
        // The first entry matching by id or by name wins, with no preference for ids. Example: for
        // [(a,"B"), (B,"x")], the value "B" returns "a".
        available.firstOrNull { (id, name) -> id == value || name.equals(value, ignoreCase = true) }
            ?.let { return Result.success(it.first) }
        return Result.failure(IllegalArgumentException("No $what '$value'."))
    }

    /**
     * Steps run in the order profile, mocks, language. A missing binding reads as an empty mock
     * set.
     */
    private fun applyToScenario(state: AppState, id: String, plan: BindPlan) {
        plan.profile?.let { state.bindings.setScenarioProfile(id, it.getOrNull()) }
        val current = state.bindings.scenarios.value.firstOrNull { it.id == id }?.activeMocks.orEmpty()
        plan.resolve(current)?.let { state.bindings.setScenarioMocks(id, it) }
        // The pair's second element goes in the middle argument and its first in the last one; on
        // unpin both are null.
        plan.language?.let { state.bindings.setScenarioLanguage(id, it.getOrNull()?.second, it.getOrNull()?.first) }
    }

    /**
     * This mirrors `applyToScenario`, using the chain setters and the chain's current mocks.
     */
    private fun applyToChain(state: AppState, id: String, plan: BindPlan) {
        plan.profile?.let { state.bindings.setChainProfile(id, it.getOrNull()) }
        val current = state.bindings.chains.value.firstOrNull { it.id == id }?.activeMocks.orEmpty()
        plan.resolve(current)?.let { state.bindings.setChainMocks(id, it) }
        plan.language?.let { state.bindings.setChainLanguage(id, it.getOrNull()?.second, it.getOrNull()?.first) }
    }

    /**
     * Resolve mock-group names/ids to ids, `["none"]` to an empty set. An id match wins
     * over a name match.
     */
    private fun resolveMockGroups(groups: List<MockGroup>, names: List<String>): Result<Set<String>> {
        // An empty list clears the groups just as ["none"] does.
        if (names.isEmpty()) return Result.success(emptySet())
        // "none" only clears when it is the sole entry: ["none","g1"] treats "none" as a group
        // reference and fails unless such a group exists.
        if (names.singleOrNull()?.equals("none", ignoreCase = true) == true) return Result.success(emptySet())
        return runCatching {
            // `LinkedHashSet` keeps input order and merges references that resolve to the same id.
            // The first unknown reference throws, and `runCatching` turns that into the failure.
            names.mapTo(LinkedHashSet()) { ref ->
                val group = groups.firstOrNull { it.id == ref }
                    ?: groups.firstOrNull { it.name.equals(ref, ignoreCase = true) }
                group?.id
                    ?: throw IllegalArgumentException("No mock group '$ref'. Call list_network_mocks (Network plugin) for groups.")
            }
        }
    }

    /**
     * Resolve mock-rule names/ids to rule ids, `["none"]` to an empty set. A name may match
     * several rules; an id (or the one name that matches) is the safe handle.
     */
    private fun resolveMockRules(rules: List<NetworkMock>, names: List<String>): Result<Set<String>> {
        // The empty-list and lone-"none" rules are the same as for groups.
        if (names.isEmpty()) return Result.success(emptySet())
        if (names.singleOrNull()?.equals("none", ignoreCase = true) == true) return Result.success(emptySet())
        return runCatching {
            names.mapTo(LinkedHashSet()) { ref ->
                val matches = rules.filter { it.name.equals(ref, ignoreCase = true) }
                // A rule whose id equals the reference is taken even when several names also
                // match; ambiguity is only an error when no id matches. Example: two rules named
                // "login" and no rule with id "login" give "2 mock rules are named…".
                val byId = rules.firstOrNull { it.id == ref }
                if (byId == null && matches.size > 1) {
                    throw IllegalArgumentException("${matches.size} mock rules are named '$ref'. Pass the id of the one you mean.")
                }
                (byId ?: matches.firstOrNull())?.id
                    ?: throw IllegalArgumentException("No mock rule '$ref'. Call list_network_mocks (Network plugin) for rules.")
            }
        }
    }
}
