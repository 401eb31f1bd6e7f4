/*
 * Builds five MCP tools over the app profile state and the param profile store, each made by
 * FlowMcpTools.newTool from a name, a JSON schema string, a tier and a handler that receives the
 * call's JSON arguments. The listing handlers let TestDataTools fill a JSON builder and return it
 * as text through jsonText. The save handlers trim and check the name, save through the state or
 * store, write an audit line and reply with a short text. Both filtered listings share the
 * KEY_FILTER schema and the keyFilter predicate.
 */
package app.mcp.tools

import ge.devtool.app.plugin.api.mcp.McpTool
import ge.devtool.app.plugin.api.mcp.McpToolResult
import ge.devtool.app.plugin.api.mcp.McpToolTier
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject

/**
 * MCP tools to list and save app profiles (the app's package ids) and param profiles (@key
 * values), and to list the param sources (secret and request keys). Lists are READ, saves CONTROL;
 * the listings have the shape get_test_data gives.
 */
internal object ProfileTools {

    /**
     * Schema for a tool that takes no arguments: an empty object, and any extra property is
     * refused.
     */
    private const val NO_ARGS = """{"type":"object","properties":{},"additionalProperties":false}"""

    /**
     * Schema for list_param_profiles and list_param_sources: one optional string, keyContains, and
     * nothing else.
     */
    private const val KEY_FILTER =
        """{"type":"object","properties":{"keyContains":{"type":"string"}},"additionalProperties":false}"""

    fun listAppProfilesTool(state: AppProfileState): McpTool = FlowMcpTools.newTool(
        name = "list_app_profiles",
        description = "List the app profiles (the Android package id and iOS app id a run opens) " +
            "and which one is active.",
        schema = NO_ARGS,
        tier = McpToolTier.READ,
    ) { _ -> jsonText(buildJsonArray { TestDataTools.appendAppProfiles(this, state) }) }

    fun saveAppProfileTool(state: AppProfileState): McpTool = FlowMcpTools.newTool(
        name = "save_app_profile",
        description = "Create an app profile, or change the one named `name`: ids not given keep " +
            "their value. Make it the active one with select_active.",
        schema = """{"type":"object","properties":{"name":{"type":"string","minLength":1},""" +
            """"androidPackageId":{"type":"string"},"iosAppId":{"type":"string"}},""" +
            """"required":["name"],"additionalProperties":false}""",
        tier = McpToolTier.CONTROL,
    ) { args ->
        val name = JsonArgs.getString(args, "name")?.trim().orEmpty()
        // A missing or all-space name ends up empty after trimming, e.g. "  " becomes "", and is
        // refused here before anything is saved.
        if (name.isEmpty()) return@newTool McpToolResult.error("`name` is required")
        // A trimmed id is passed on, and an id left out is passed as null rather than as an empty
        // string.
        val profile = state.saveProfile(
            name,
            JsonArgs.getString(args, "androidPackageId")?.trim(),
            JsonArgs.getString(args, "iosAppId")?.trim(),
        )
        // Logs the values of the profile that saveProfile returns, not the raw arguments.
        ConfigHelper.logAudit(
            "save_app_profile",
            "${profile.name}: android=${profile.androidPackageId} ios=${profile.iosAppId}",
        )
        McpToolResult.text("Saved app profile '${profile.name}'.")
    }

    fun listParamProfilesTool(store: ParamProfileStore): McpTool = FlowMcpTools.newTool(
        name = "list_param_profiles",
        description = "List the param profiles with their values (flows read them as @key) and " +
            "which one is active. Optional `keyContains` filters the keys.",
        schema = KEY_FILTER,
        tier = McpToolTier.READ,
    ) { args -> jsonText(buildJsonArray { TestDataTools.appendParamProfiles(this, store, keyFilter(args)) }) }

    fun saveParamProfileTool(store: ParamProfileStore): McpTool = FlowMcpTools.newTool(
        name = "save_param_profile",
        description = "Create a param profile, or change the one named `name`: `params` maps " +
            "key → value; keys not given keep their value, a null value removes the key. Secret " +
            "and request keys are refused (secrets are set in Profiles › Params, request keys " +
            "with set_request_key).",
        schema = """{"type":"object","properties":{"name":{"type":"string","minLength":1},""" +
            """"params":{"type":"object","additionalProperties":{"type":["string","null"]}}},""" +
            """"required":["name","params"],"additionalProperties":false}""",
        tier = McpToolTier.CONTROL,
    ) { args ->
        val name = JsonArgs.getString(args, "name")?.trim().orEmpty()
        if (name.isEmpty()) return@newTool McpToolResult.error("`name` is required")
        // Values may be null, as the schema allows; the keys of this map drive every check below.
        val params = ConfigHelper.readNullableStringMap(args, "params")
        // Every check runs before the store changes, so a refused call leaves the profile as it was.
        ConfigHelper.invalidKeyNameError(params.keys)?.let { return@newTool McpToolResult.error(it) }
        // Only the first failing check is reported, so a bad key name hides a line-break error in
        // the same call.
        LineBreakCheck.lineBreakError(params)?.let { return@newTool McpToolResult.error(it) }
        // Checks the keys against the store's current key store; any message refuses the whole
        // call.
        ConfigHelper.secretKeyWarnings(params.keys, store.keyStore.value)?.let {
            return@newTool McpToolResult.error(it)
        }
        val profile = store.saveProfile(name, params)
        // The audit line names the keys only, never their values.
        ConfigHelper.logAudit("save_param_profile", "${profile.name}: ${params.keys.joinToString()}")
        // The count includes keys sent with null, so {"a":"1","b":null} reports 2 keys.
        McpToolResult.text("Saved ${params.size} keys in param profile '${profile.name}'.")
    }

    /**
     * Unlike the two profile listings, this one returns a JSON object, because appendParamSources
     * fills an object builder.
     */
    fun listParamSourcesTool(store: ParamProfileStore): McpTool = FlowMcpTools.newTool(
        name = "list_param_sources",
        description = "List the param keys whose value is not a fixed one: secrets (set per " +
            "profile on this machine; only the profiles that have one are named, never the value) " +
            "and request keys (fetched over HTTP at run start). Optional `keyContains` filters them.",
        schema = KEY_FILTER,
        tier = McpToolTier.READ,
    ) { args -> jsonText(buildJsonObject { TestDataTools.appendParamSources(this, store, keyFilter(args)) }) }

    /** Case-insensitive `keyContains` match, as get_test_data does; absent matches every key. */
    private fun keyFilter(args: JsonObject): (String) -> Boolean {
        // Lowercased once here; when the argument is absent the text is "", which every key
        // contains.
        val text = JsonArgs.getString(args, "keyContains")?.lowercase().orEmpty()
        // Both sides are lowercased, so keyContains "Url" matches the key "baseURL".
        return { it.lowercase().contains(text) }
    }

    /**
     * Encodes with the shared FlowMcpTools.json instance, so this text has the same format as the
     * other tools' JSON.
     */
    private fun jsonText(element: JsonElement): McpToolResult =
        McpToolResult.text(FlowMcpTools.json.encodeToString(JsonElement.serializer(), element))
}
