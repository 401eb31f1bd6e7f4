/*
 * Exposes three MCP tools for a flow's test data: deleting it, listing it as one JSON document,
 * and checking a flow source's translation references. Each tool is built through
 * FlowMcpTools.newTool from a name, a description, a JSON schema string, a tier and a handler
 * lambda. Handlers read their arguments with JsonArgs and answer with McpToolResult.text or
 * McpToolResult.error. They act only on the state holders passed in: profile stores, the
 * translation repository and the session, reading the current `.value` of their flows. The delete
 * tool sends each `kind` to one private helper, and a null from that helper means the target was
 * not found.
 */
package app.mcp.tools

import ge.devtool.app.model.AppProfile
import ge.devtool.app.plugin.api.mcp.McpTool
import ge.devtool.app.plugin.api.mcp.McpToolResult
import ge.devtool.app.plugin.api.mcp.McpToolTier
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonArrayBuilder
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** MCP tools for flow test data and flow translation checks. */
object TestDataTools {

    /**
     * Only these two kinds must carry an explicit `items` key. translationLanguage also needs
     * items, but it is checked later inside removeTranslationLanguage.
     */
    private val keyKinds = setOf("paramKeys", "translationKeys")

    /**
     * Checks run in order before any store is touched: `kind`, then `target`, then `items`, then
     * secret-key warnings for paramKeys. If any of them fails, nothing is deleted.
     */
    fun deleteTestDataTool(
        profileState: AppProfileState,
        paramStore: ParamProfileStore,
        translationRepository: TranslationRepository,
    ): McpTool = FlowMcpTools.newTool(
        name = "delete_test_data",
        description =
            "Delete test data. `kind` is one of appProfile, paramProfile, paramKeys, " +
                "translationApp, translationLanguage, translationKeys. `target` names the " +
                "profile/app; `items` lists the keys (paramKeys, translationKeys) or the " +
                "language (translationLanguage). Irreversible.",
        schema =
            """{"type":"object","properties":{""" +
                """"kind":{"type":"string","enum":["appProfile","paramProfile","paramKeys",""" +
                """"translationApp","translationLanguage","translationKeys"]},""" +
                """"target":{"type":"string"},""" +
                """"items":{"type":"array","items":{"type":"string"}}""" +
                """},"required":["kind","target"],"additionalProperties":false}""",
        tier = McpToolTier.DESTRUCTIVE,
    ) { input ->
        val kind = JsonArgs.getString(input, "kind")
            ?: return@newTool McpToolResult.error("`kind` is required")
        // An empty string passes here, because the check only rejects a missing or non-string
        // value as far as this code shows.
        val target = JsonArgs.getString(input, "target")
            ?: return@newTool McpToolResult.error("`target` is required")
        // Any failure from requireItems is returned as an error with its message, so the caller
        // sees text such as "`items` is required for paramKeys: ...".
        val items = requireItems(input, kind)
            .getOrElse { return@newTool McpToolResult.error(it.message.orEmpty()) }

        if (kind == "paramKeys") {
            // If ConfigHelper reports warnings for these keys against the store's key store, the
            // whole request is refused and no key is removed.
            ConfigHelper.secretKeyWarnings(items, paramStore.keyStore.value)?.let {
                return@newTool McpToolResult.error(it)
            }
        }

        // Each branch gives a summary string on success or null when `target` matches nothing.
        // Only translationLanguage can also fail with its own message.
        val summary: String? = when (kind) {
            "appProfile" -> deleteAppProfile(profileState, target)
            "paramProfile" -> deleteParamProfile(paramStore, target)
            "paramKeys" -> removeParamKeys(paramStore, target, items)
            "translationApp" -> deleteTranslationApp(translationRepository, target)
            "translationLanguage" ->
                removeTranslationLanguage(translationRepository, target, items)
                    .getOrElse { return@newTool McpToolResult.error(it.message.orEmpty()) }
            "translationKeys" -> removeTranslationKeys(translationRepository, target, items)
            else -> return@newTool McpToolResult.error("Unknown kind '$kind'.")
        }

        // Only null turns into this error. A non-null refusal text, such as the "only translation
        // app" message, goes on as a normal text result.
        if (summary == null) {
            return@newTool McpToolResult.error("Nothing named '$target' for $kind.")
        }
        // The audit entry joins items with ", ". For example, kind paramKeys, target Staging and
        // items [a, b] log "paramKeys Staging a, b".
        ConfigHelper.logAudit("delete_test_data", "$kind $target ${items.joinToString()}")
        McpToolResult.text(summary)
    }

    /**
     * For paramKeys and translationKeys a missing `items` key fails, but `"items": []` passes as
     * an empty list. For every other kind a missing `items` becomes an empty list through
     * getStringsOrEmpty.
     */
    private fun requireItems(input: JsonObject, kind: String): Result<List<String>> =
        if (kind in keyKinds && !input.containsKey("items")) {
            Result.failure(
                IllegalArgumentException("`items` is required for $kind: list the keys to delete."),
            )
        } else {
            JsonArgs.getStringsOrEmpty(input, "items")
        }

    /**
     * The target matches either the exact id or the name in any case, and the first profile in
     * list order wins. The deletion then uses that profile's id, so two profiles with the same
     * name are never both removed.
     */
    private fun deleteAppProfile(state: AppProfileState, target: String): String? {
        val match = state.profiles.value
            .firstOrNull { it.id == target || it.name.equals(target, ignoreCase = true) }
            ?: return null
        state.deleteProfile(match.id)
        return "Deleted app profile '${match.name}'."
    }

    private fun deleteParamProfile(store: ParamProfileStore, target: String): String? {
        val match = store.profiles.value
            .firstOrNull { it.id == target || it.name.equals(target, ignoreCase = true) }
            ?: return null
        store.deleteProfile(match.id)
        return "Deleted param profile '${match.name}'."
    }

    /**
     * Matches the profile the same way as deleteParamProfile, then writes back its key collection
     * minus the requested keys.
     */
    private fun removeParamKeys(store: ParamProfileStore, target: String, keys: List<String>): String? {
        val match = store.profiles.value
            .firstOrNull { it.id == target || it.name.equals(target, ignoreCase = true) }
            ?: return null
        store.replaceKeys(match.id, match.keys - keys.toSet())
        // The count is taken against `match`, the snapshot read before replaceKeys, so it counts
        // requested keys that existed. For profile keys {a, b, c} and request [a, x], the stored
        // keys become {b, c} and the text says "Removed 1 keys".
        val removed = keys.count { it in match.keys }
        return "Removed $removed keys from '${match.name}'."
    }

    private fun deleteTranslationApp(repo: TranslationRepository, target: String): String? {
        val app = ConfigHelper.findApp(repo, target) ?: return null
        // An unknown app still gives null first. A lone app is kept, and the refusal is returned
        // as the summary text.
        if (repo.state.value.apps.size <= 1) return "Can't delete the only translation app."
        repo.deleteApp(app.id)
        return "Deleted translation app '${app.name}'."
    }

    private fun removeTranslationLanguage(
        repo: TranslationRepository,
        target: String,
        items: List<String>,
    ): Result<String?> {
        // An unknown app is a success holding null, so the caller reports "Nothing named ...".
        // Only the first entry of `items` is used.
        val app = ConfigHelper.findApp(repo, target) ?: return Result.success(null)
        // Empty items, or a language that findLanguageCode cannot resolve for this app, both lead
        // to the failure below.
        val languageCode = items.firstOrNull()
            ?.let { ConfigHelper.findLanguageCode(app, it) }
            ?: return Result.failure(
                IllegalArgumentException("Put the language to remove in `items`."),
            )
        repo.removeLanguage(app.id, languageCode)
        return Result.success("Removed $languageCode from '${app.name}'.")
    }

    private fun removeTranslationKeys(
        repo: TranslationRepository,
        target: String,
        keys: List<String>,
    ): String? {
        // Collects the positions of every key entry whose name is in `keys`. Each index is removed
        // one call at a time through removeKeyAt.
        val app = ConfigHelper.findApp(repo, target) ?: return null
        // Remove highest indices first so earlier indices stay valid.
        val indices = app.keys
            .mapIndexedNotNull { index, key -> index.takeIf { key.key in keys } }
            .sortedDescending()
        // For matches at positions 1 and 4, the order is removeKeyAt(4) and then removeKeyAt(1).
        // Going the other way would shift entry 4 down to 3 before it is removed.
        indices.forEach { repo.removeKeyAt(app.id, it) }
        // The reported count is the number of matching entries in the app, not the number of names
        // requested.
        return "Removed ${indices.size} keys from '${app.name}'."
    }


    /**
     * Both filters are optional, so an empty object asks for everything.
     */
    private const val INPUT_SCHEMA =
        "{\"type\":\"object\",\"properties\":{\"keyContains\":{\"type\":\"string\"},\"translationApp\":{\"type\":\"string\"}},\"additionalProperties\":false}"

    private const val SOURCE_SCHEMA =
        "{\"type\":\"object\",\"properties\":{\"source\":{\"type\":\"string\"}},\"required\":[\"source\"],\"additionalProperties\":false}"

    /**
     * Returns one JSON object with six sections. keyContains narrows only param keys, secrets,
     * request keys and translation keys. translationApp narrows only translationApps, and profile
     * lists are never filtered.
     */
    fun testDataTool(
        session: AppState,
        appProfiles: AppProfileState,
        paramProfiles: ParamProfileStore,
        translations: TranslationRepository,
    ): McpTool = FlowMcpTools.newTool(
        name = "get_test_data",
        description = "Test data flows can reference: app profiles (package ids), param profiles " +
            "(@key values), translation apps (@prefix.key strings per language) and device-config " +
            "profiles, with which ones are active, plus the reference syntax. Optional `keyContains` " +
            "filters param and translation keys; optional `translationApp` limits translations to one " +
            "app.",
        schema = INPUT_SCHEMA,
        tier = McpToolTier.READ,
    ) { args ->
        val keyFilterText = JsonArgs.getString(args, "keyContains")?.lowercase()
        val appFilter = JsonArgs.getString(args, "translationApp")
        // The filter and each key are lowercased, so "URL" matches "baseUrl". With no filter,
        // contains("") is true and every key passes.
        val keyMatches: (String) -> Boolean = { it.lowercase().contains(keyFilterText.orEmpty()) }
        val result = buildJsonObject {
            put("howToReference", JsonArray(REFERENCE_LINES.map(::JsonPrimitive)))
            put("appProfiles", buildJsonArray { appendAppProfiles(this, appProfiles) })
            put("paramProfiles", buildJsonArray { appendParamProfiles(this, paramProfiles, keyMatches) })
            put("paramSources", buildJsonObject { appendParamSources(this, paramProfiles, keyMatches) })
            put("translationApps", buildJsonArray {
                // With no translationApp argument, every app from the repository's current
                // snapshot is listed.
                val apps = translations.appsFlow.value.apps
                    .filter { appFilter == null || ConfigHelper.matchesApp(it, appFilter) }
                appendTranslationApps(this, apps, keyMatches)
            })
            put("deviceConfigProfiles", buildJsonArray {
                // Device-config profiles appear only as id and name, with no active flag.
                session.profilesFlow.value.forEach {
                    add(
                        buildJsonObject {
                            put("id", it.id)
                            put("name", it.name)
                        },
                    )
                }
            })
        }
        // The whole object is serialized with FlowMcpTools.json and returned as a single text
        // result.
        McpToolResult.text(FlowMcpTools.json.encodeToString(JsonObject.serializer(), result))
    }

    /**
     * Adds one object per app profile. When no profile is active, activeId is null and every
     * profile gets `active: false`.
     */
    internal fun appendAppProfiles(builder: JsonArrayBuilder, appProfiles: AppProfileState) {
        val activeId = appProfiles.activeProfileFlow.value?.id
        appProfiles.profilesFlow.value.forEach {
            builder.add(
                buildJsonObject {
                    put("id", it.id)
                    put("name", it.name)
                    put("androidPackageId", it.androidPackageId)
                    put("iosAppId", it.iosAppId)
                    put("active", it.id == activeId)
                },
            )
        }
    }

    /**
     * Lists each param profile with its active flag and its params after the key filter.
     */
    internal fun appendParamProfiles(
        builder: JsonArrayBuilder,
        paramProfiles: ParamProfileStore,
        keyMatches: (String) -> Boolean,
    ) {
        val activeId = paramProfiles.activeProfileFlow.value?.id
        paramProfiles.profilesFlow.value.forEach { profile ->
            builder.add(
                buildJsonObject {
                    put("id", profile.id)
                    put("name", profile.name)
                    put("active", profile.id == activeId)
                    put(
                        "params",
                        buildJsonObject {
                            // Sorting the filtered params by key gives a stable order in the
                            // output whatever order the map holds.
                            profile.params.filterKeys(keyMatches).toSortedMap()
                                .forEach { (key, value) -> put(key, value) }
                        },
                    )
                },
            )
        }
    }

    /**
     * Adds two entries to the builder: "secrets", which holds only secret key names and never
     * their values, and "requests", which holds request definitions keyed by param key.
     */
    internal fun appendParamSources(
        builder: JsonObjectBuilder,
        paramProfiles: ParamProfileStore,
        keyMatches: (String) -> Boolean,
    ) {
        // A single sources snapshot is used for both entries, while profiles and secrets are
        // re-read for each secret key.
        val sources = paramProfiles.sourcesFlow.value
        builder.put(
            "secrets",
            buildJsonArray {
                // For each matching secret key, "setFor" lists the names of profiles that have a
                // stored secret for that key, in profile-list order.
                sources.secretKeys.filter(keyMatches).forEach { key ->
                    add(
                        buildJsonObject {
                            put("key", key)
                            put(
                                "setFor",
                                buildJsonArray {
                                    // Secrets are stored per (profile name, key) pair.
                                    paramProfiles.profilesFlow.value
                                        .filter { (it.name to key) in paramProfiles.secretsFlow.value.keys }
                                        .forEach { add(JsonPrimitive(it.name)) }
                                },
                            )
                        },
                    )
                }
            },
        )
        builder.put(
            "requests",
            buildJsonObject {
                // Each request is reduced to method, url, value and the enum names of its body
                // type and retry mode.
                sources.requestFlows.filterKeys(keyMatches).forEach { (key, request) ->
                    put(
                        key,
                        buildJsonObject {
                            put("method", request.method)
                            put("url", request.url)
                            put("value", request.value)
                            put("bodyType", request.bodyType.name)
                            put("retry", request.retry.mode.name)
                        },
                    )
                }
            },
        )
    }

    /**
     * Adds one object per app with its prefix, active language, languages shown as "code (name)",
     * and filtered keys.
     */
    private fun appendTranslationApps(
        builder: JsonArrayBuilder,
        apps: List<TranslationApp>,
        keyMatches: (String) -> Boolean,
    ) {
        apps.forEach { app ->
            builder.add(
                buildJsonObject {
                    put("id", app.id)
                    put("name", app.name)
                    put("prefix", app.prefix)
                    put("activeLanguage", app.activeLanguageCode)
                    put("languages", buildJsonArray { app.languages.forEach { add(JsonPrimitive("${it.code} (${it.name})")) } })
                    put(
                        "keys",
                        buildJsonObject {
                            // Blank keys are skipped even when no filter is set. Each kept key
                            // maps language code to value, for example {"en": "Hi", "de":
                            // "Hallo"}.
                            app.keys.filter { it.key.isNotBlank() && keyMatches(it.key) }.forEach { key ->
                                put(
                                    key.key,
                                    buildJsonObject { key.values.forEach { (code, value) -> put(code, value) } },
                                )
                            }
                        },
                    )
                },
            )
        }
    }

    /** Tool that checks a flow's setLanguage steps and translation references against the translation apps. */
    fun checkTranslationsTool(translations: TranslationRepository): McpTool = FlowMcpTools.newTool(
        name = "check_flow_translations",
        description = "Check a flow's setLanguage steps and the @prefix.key translations after them " +
            "against the project's translation apps, starting from the saved active languages, and " +
            "list literal texts that are translation values (use @prefix.key instead). " +
            "validate_flow already runs this check.",
        schema = SOURCE_SCHEMA,
        tier = McpToolTier.READ,
    ) { args ->
        val source = JsonArgs.getString(args, "source") ?: return@newTool McpToolResult.error("`source` is required")
        // This object collects the languages chosen by setLanguage steps during check. It must
        // pass through check before activeLanguages() is read.
        val activeLanguages = TranslationOutput()
        // A failed check returns its message as an error. On success the summary comes first,
        // followed by any literal-translation advice.
        TranslationFlowChecker.check(source, translations.appsFlow.value, activeLanguages).fold(
            onSuccess = {
                val apps = translations.appsFlow.value.apps
                McpToolResult.text(translationSummary(apps, activeLanguages.activeLanguages()) + translationLiterals(source, apps))
            },
            onFailure = { McpToolResult.error(it.message ?: "Translation check failed") },
        )
    }

    /**
     * Lint errors are swallowed to an empty list, so a lint problem never turns a passing
     * translation check into a failure.
     */
    private fun translationLiterals(source: String, apps: List<TranslationApp>): String {
        val literals = runCatching {
            FlowLintGate.lint(source, TranslationContextBuilder.build(apps)).warnings
        }.getOrDefault(emptyList()).filter { "[literal-translation]" in it }
        if (literals.isEmpty()) return ""
        // The result begins with a newline, so it can be appended straight after the summary line.
        return literals.joinToString(separator = "\n", prefix = "\nTranslation literals (advice):\n")
    }

    /**
     * An app id that is not in `apps` is printed as the raw id. For example, {"a1": "de"} with app
     * a1 named Shop gives "Translations OK; after setLanguage: Shop → de."
     */
    fun translationSummary(apps: List<TranslationApp>, finalLanguages: Map<String, String>): String {
        if (finalLanguages.isEmpty()) return "Translations OK."
        return "Translations OK; after setLanguage: " + finalLanguages.entries.joinToString { (appId, code) ->
            val name = apps.find { it.id == appId }?.name ?: appId
            "$name \u2192 $code"
        } + "."
    }

    /**
     * Sent as the howToReference array of get_test_data, one string per syntax rule.
     */
    private val REFERENCE_LINES = listOf(
        "@key → value of `key` in the active param profile, or in the profile an earlier `use(@profile.<profile>)` chose",
        "@profile.<name>.key → value from a specific param profile",
        "@prefix.key → translation of `key` in the translation app with that prefix, in the app's active language",
        "@username / @password are ordinary param keys: put them in a param profile like any other key",
        "paramSources: keys whose value is a secret (set per profile on this machine, never shown) " +
            "or comes from an HTTP request at run start; flows reference them as @key like any other",
        "waitForValue(@requestKey, equals = \"X\") reads a request key again mid-run until it matches",
    )

}
