/*
 * Four MCP tools over a TranslationRepository: one creates an app scope, one adds a language
 * column, and two write key values. Each tool reads its JSON arguments, resolves or checks its
 * target, and returns an error result on the first failed check. On success it writes through the
 * repository, logs an audit entry, and returns a text result. The two key tools share validateKeys
 * and then writeTranslations. add_translation_keys also rejects any key the app already has before
 * anything is written, while set_translations creates missing keys and overwrites values for
 * existing ones.
 */
package app.mcp.tools

import ge.devtool.app.plugin.api.mcp.McpTool
import ge.devtool.app.plugin.api.mcp.McpToolResult
import ge.devtool.app.plugin.api.mcp.McpToolTier

/**
 * Translation-manager tools: add an app scope, add a language, add NEW keys, or
 * set values — all by name, tiered. Adding is RUN; changing existing values
 * (`set_translations`) is CONTROL.
 */
object TranslationTools {

    // ── add_translation_app ─────────────────────────────────────────────────

    fun createAddAppTool(repo: TranslationRepository): McpTool = FlowMcpTools.newTool(
        name = "add_translation_app",
        description = "Add a NEW translation app scope. Its `prefix` is how flows reference keys: @prefix.key.",
        schema = """{"type":"object","properties":{"name":{"type":"string","minLength":1},"prefix":{"type":"string","minLength":1}},"required":["name","prefix"],"additionalProperties":false}""",
        tier = McpToolTier.RUN,
    ) { json ->
        val name = JsonArgs.getString(json, "name")?.trim().orEmpty()
        val prefix = JsonArgs.getString(json, "prefix")?.trim().orEmpty()
        when {
            // The prefix is checked against keyNamePattern before addApp is called, so a malformed
            // prefix never reaches the repository.
            !ConfigHelper.keyNamePattern.matches(prefix) ->
                McpToolResult.error("Prefix must be letters, digits and _ (used as @$prefix.key).")
            // A false result from addApp is reported as a name or prefix clash, and nothing is
            // logged in that case.
            !repo.addApp(name, prefix) ->
                McpToolResult.error("Could not add '$name': the name or the prefix '$prefix' is already used.")
            else -> {
                // The audit entry is written only after the app was added, so failed attempts
                // leave no audit record.
                ConfigHelper.logAudit("add_translation_app", "$name ($prefix)")
                McpToolResult.text("Added translation app '$name' with prefix '$prefix'.")
            }
        }
    }

    // ── add_translation_language ────────────────────────────────────────────

    fun createAddLanguageTool(repo: TranslationRepository): McpTool = FlowMcpTools.newTool(
        name = "add_translation_language",
        description = "Add a language column (e.g. 'Russian') to a translation app.",
        schema = """{"type":"object","properties":{"app":{"type":"string"},"language":{"type":"string","minLength":1}},"required":["app","language"],"additionalProperties":false}""",
        tier = McpToolTier.RUN,
    ) { json ->
        val appArg = JsonArgs.getString(json, "app")
        // When findApp yields nothing, the closure returns early with the message built by
        // appNotFoundMessage.
        val app = ConfigHelper.findApp(repo, appArg)
            ?: return@newTool McpToolResult.error(ConfigHelper.appNotFoundMessage(repo, appArg))
        val language = JsonArgs.getString(json, "language")?.trim().orEmpty()
        // A single false result from addLanguage covers both a duplicate and a rejected language,
        // which is why the message names both causes.
        if (!repo.addLanguage(app.id, language)) {
            McpToolResult.error("'$language' is already in '${app.name}' (or invalid).")
        } else {
            ConfigHelper.logAudit("add_translation_language", "${app.name}: $language")
            McpToolResult.text("Added $language to '${app.name}'.")
        }
    }

    // ── add_translation_keys ────────────────────────────────────────────────

    fun createAddKeysTool(repo: TranslationRepository): McpTool = FlowMcpTools.newTool(
        name = "add_translation_keys",
        description =
            "Add NEW translation keys with their values per language: " +
                "{\"welcome\": {\"English\": \"Welcome\", \"Georgian\": \"…\"}}. Languages by name or code. " +
                "Fails without changing anything if a key already exists (use set_translations to change values).",
        schema = """{"type":"object","properties":{"app":{"type":"string","description":"app name, id or prefix"},"keys":{"type":"object","minProperties":1,"additionalProperties":{"type":"object","additionalProperties":{"type":["string","null"]}}}},"required":["keys"],"additionalProperties":false}""",
        tier = McpToolTier.RUN,
    ) { json ->
        val appArg = JsonArgs.getString(json, "app")
        val app = ConfigHelper.findApp(repo, appArg)
            ?: return@newTool McpToolResult.error(ConfigHelper.appNotFoundMessage(repo, appArg))
        // When readKeysSection yields null, the closure returns early with this format error and
        // does nothing else.
        val keys = ConfigHelper.readKeysSection(json)
            ?: return@newTool McpToolResult.error("`keys` must map key → {language: value}.")

        // Validation runs before the duplicate check, so bad key names, line breaks or unknown
        // languages are reported first.
        validateKeys(app, keys)?.let { return@newTool McpToolResult.error(it) }

        // The check uses exact name matches against the app snapshot taken above. For example,
        // with keys welcome and bye where the app already has welcome, the result is "Already in
        // 'X': welcome." and bye is not written either.
        val existing = keys.keys.filter { key -> app.keys.any { it.name == key } }
        if (existing.isNotEmpty()) {
            return@newTool McpToolResult.error("Already in '${app.name}': ${existing.joinToString()}.")
        }

        // Writing starts only after every check has passed; the reported count is the number of
        // keys, not the number of values.
        writeTranslations(repo, app.id, keys)
        ConfigHelper.logAudit("add_translation_keys", "${app.name}: ${keys.keys.joinToString()}")
        McpToolResult.text("Added ${keys.size} keys to '${app.name}' (@${app.prefix}.KEY).")
    }

    // ── set_translations ────────────────────────────────────────────────────

    fun createSetTranslationsTool(repo: TranslationRepository): McpTool = FlowMcpTools.newTool(
        name = "set_translations",
        description =
            "Set or change translation values: {\"welcome\": {\"English\": \"Welcome back\"}}. " +
                "Missing keys are created; languages not mentioned keep their values. A null value clears that language.",
        schema = """{"type":"object","properties":{"app":{"type":"string","description":"app name, id or prefix"},"keys":{"type":"object","minProperties":1,"additionalProperties":{"type":"object","additionalProperties":{"type":["string","null"]}}}},"required":["keys"],"additionalProperties":false}""",
        tier = McpToolTier.CONTROL,
    ) { json ->
        val appArg = JsonArgs.getString(json, "app")
        val app = ConfigHelper.findApp(repo, appArg)
            ?: return@newTool McpToolResult.error(ConfigHelper.appNotFoundMessage(repo, appArg))
        val keys = ConfigHelper.readKeysSection(json)
            ?: return@newTool McpToolResult.error("`keys` must map key → {language: value}.")

        validateKeys(app, keys)?.let { return@newTool McpToolResult.error(it) }

        // Unlike add_translation_keys there is no existence check here, so writeTranslations adds
        // unknown keys and overwrites only the languages that are mentioned.
        writeTranslations(repo, app.id, keys)
        ConfigHelper.logAudit("set_translations", "${app.name}: ${keys.keys.joinToString()}")
        McpToolResult.text("Updated ${keys.size} keys in '${app.name}'.")
    }

    /** Key-name + line-break + every language resolves to a column. */
    fun validateKeys(
        app: TranslationApp,
        keys: Map<String, Map<String, String?>>,
    ): String? {
        // Key names are checked before texts and languages, so a bad name is the error returned
        // even when other problems exist.
        ConfigHelper.invalidKeyNameError(keys.keys)?.let { return it }
        // Each text is labelled "key.language" so lineBreakError can point at it. For example,
        // {"welcome": {"English": "Hi"}} becomes "welcome.English" to "Hi", and null values are
        // included.
        val texts = keys.flatMap { (key, langs) ->
            langs.map { (lang, text) -> "$key.$lang" to text }
        }.toMap()
        LineBreakCheck.lineBreakError(texts)?.let { return it }
        // Languages are gathered once across all keys, so each unknown name appears a single time
        // in the error, followed by the app's languages as "code (name)".
        val languages = keys.values.flatMap { it.keys }.distinct()
        val missing = languages.filter { ConfigHelper.findLanguageCode(app, it) == null }
        return if (missing.isNotEmpty()) {
            "'${app.name}' has no language ${missing.joinToString()}; " +
                "languages: ${app.languages.joinToString { "${it.code} (${it.name})" }} (add one with add_translation_language)."
        } else null
    }

    /**
     * Callers run validateKeys first, so every language in keys resolves to a column of the app.
     */
    private fun writeTranslations(
        repo: TranslationRepository,
        appId: String,
        keys: Map<String, Map<String, String?>>,
    ) {
        for ((label, values) in keys) {
            // The index is read from the current repository state on each pass, so a key added
            // earlier in this loop is found by name.
            var keyIndex = repo.state.value.apps.first { it.id == appId }.keys.indexOfFirst { it.name == label }
            if (keyIndex < 0) {
                repo.ensureApp(appId)
                // The index passed to addKey and then used by setValue is the app's last key
                // index, read after ensureApp.
                keyIndex = repo.state.value.apps.first { it.id == appId }.keys.lastIndex
                repo.addKey(appId, keyIndex, label)
            }
            // The app is fetched again after addKey so that findLanguageCode sees the current columns.
            val app = repo.state.value.apps.first { it.id == appId }
            for ((lang, text) in values) {
                // The !! relies on validateKeys having resolved every language against the same
                // app columns.
                val langCode = ConfigHelper.findLanguageCode(app, lang)!!
                // A null value is written as an empty string, which clears that language;
                // languages absent from the map are not touched.
                repo.setValue(appId, keyIndex, langCode, text ?: "")
            }
        }
    }
}
