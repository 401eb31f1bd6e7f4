package app.mcp.tools

import ge.devtool.app.plugin.api.mcp.McpTool
import ge.devtool.app.plugin.api.mcp.McpToolResult
import ge.devtool.app.plugin.api.mcp.McpToolTier
import kotlinx.serialization.json.JsonObject

object TestDataTools {

    private val keyKinds = setOf("paramKeys", "translationKeys")

    fun createTool(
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
        val target = JsonArgs.getString(input, "target")
            ?: return@newTool McpToolResult.error("`target` is required")
        val items = requireItems(input, kind)
            .getOrElse { return@newTool McpToolResult.error(it.message.orEmpty()) }

        // The secret-key check runs before any store change, so a warning aborts the whole call
        // and leaves every key in place.
        if (kind == "paramKeys") {
            ConfigHelper.secretKeyWarnings(items, paramStore.keyStore.value)?.let {
                return@newTool McpToolResult.error(it)
            }
        }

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

        // A null summary means the target matched nothing, and nothing was deleted.
        if (summary == null) {
            return@newTool McpToolResult.error("Nothing named '$target' for $kind.")
        }
        // The audit runs only after a change call returns. For example, paramKeys on "dev" with
        // [a, b] logs "paramKeys dev a, b".
        ConfigHelper.logAudit("delete_test_data", "$kind $target ${items.joinToString()}")
        McpToolResult.text(summary)
    }

    private fun requireItems(input: JsonObject, kind: String): Result<List<String>> =
        if (kind in keyKinds && !input.containsKey("items")) {
            Result.failure(
                IllegalArgumentException("`items` is required for $kind: list the keys to delete."),
            )
        } else {
            JsonArgs.getStringsOrEmpty(input, "items")
        }

    private fun deleteAppProfile(state: AppProfileState, target: String): String? {
        // Matches an exact id or a case-insensitive name, and the first match in list order wins.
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

    private fun removeParamKeys(store: ParamProfileStore, target: String, keys: List<String>): String? {
        val match = store.profiles.value
            .firstOrNull { it.id == target || it.name.equals(target, ignoreCase = true) }
            ?: return null
        // List minus set keeps the remaining keys in order and drops every occurrence of each
        // listed key.
        store.replaceKeys(match.id, match.keys - keys.toSet())
        // match.keys is read before replaceKeys, so this counts listed keys that were present. A
        // key listed twice is counted twice.
        val removed = keys.count { it in match.keys }
        return "Removed $removed keys from '${match.name}'."
    }

    private fun deleteTranslationApp(repo: TranslationRepository, target: String): String? {
        val app = ConfigHelper.findApp(repo, target) ?: return null
        // Refuses to remove the last translation app. This returns a non-null summary, so the
        // caller reports it as text rather than as a "Nothing named" error.
        if (repo.state.value.apps.size <= 1) return "Can't delete the only translation app."
        repo.deleteApp(app.id)
        return "Deleted translation app '${app.name}'."
    }

    private fun removeTranslationLanguage(
        repo: TranslationRepository,
        target: String,
        items: List<String>,
    ): Result<String?> {
        val app = ConfigHelper.findApp(repo, target) ?: return Result.success(null)
        // Only the first entry of `items` is used. An empty list or an unresolvable language both
        // fail here.
        val key = items.firstOrNull()
            ?.let { ConfigHelper.findKeyId(app, it) }
            ?: return Result.failure(
                IllegalArgumentException("Put the language to remove in `items`."),
            )
        repo.removeLanguage(app.id, key)
        return Result.success("Removed $key from '${app.name}'.")
    }

    private fun removeTranslationKeys(
        repo: TranslationRepository,
        target: String,
        paths: List<String>,
    ): String? {
        val app = ConfigHelper.findApp(repo, target) ?: return null
        // Remove highest indices first so earlier indices stay valid.
        val indices = app.keys
            .mapIndexedNotNull { index, key -> index.takeIf { key.key in paths } }
            .sortedDescending()
        indices.forEach { repo.removeKeyAt(app.id, it) }
        return "Removed ${indices.size} keys from '${app.name}'."
    }
}
