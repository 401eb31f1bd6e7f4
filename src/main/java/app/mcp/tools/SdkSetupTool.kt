/*
 * Builds the sdk_setup MCP tool: a JSON schema for its arguments plus a handler that turns them
 * into a setup guide for Android or iOS. The handler first parses the library selection and the
 * build scope, then rejects argument combinations the chosen platform cannot honour, and only then
 * fetches versions and passes everything to SetupGuideBuilder. Versions come from an injectable
 * suspend function, which defaults to LibraryVersionLookup.latest(), so callers can supply fixed
 * versions. Argument problems come back as error results, not as exceptions.
 */
package app.mcp.tools

import ge.devtool.app.libraries.LibraryVersionLookup
import ge.devtool.app.libraries.LibraryVersions
import ge.devtool.app.plugin.api.mcp.McpTool
import ge.devtool.app.plugin.api.mcp.McpToolResult
import ge.devtool.app.plugin.api.mcp.McpToolTier
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/**
 * The in-app libraries' setup guide as one MCP tool.
 */
object SdkSetupTool {

    /**
     * The returned tool's handler forwards each call's arguments to buildResult, together with the
     * getVersions function captured here.
     */
    fun createTool(
        getVersions: suspend () -> LibraryVersions = { LibraryVersionLookup.latest() },
    ): McpTool = FlowMcpTools.newTool(
        name = "sdk_setup",
        description = "How to add Dev Scenario's libraries to the developer's app, as copy-ready " +
            "snippets with the latest published versions: the in-app SDK " +
            "(app-instrumentation: the fast driver) and the network interceptor " +
            "(Network tab logs and mocks). `platform`: android (Gradle plugins) or ios " +
            "(Swift packages). `libraries`: instrumentation and/or interceptor (default " +
            "both). By default only debuggable builds run them; to turn them on in chosen " +
            "builds too (a QA, staging or TestFlight build), give `applicationIds` " +
            "(Android applicationId or iOS bundle id), `variants` (Android: exact variant " +
            "names, when builds share one app id) or `configurations` (iOS: build " +
            "configuration names, when they share one bundle id). `onlyListed` (Android): " +
            "builds not listed get nothing, debug builds included. Apply the snippets to " +
            "the app's build files (ask before editing them), never to its store build. " +
            "ci_workflow writes the CI job that runs the tests.",
        schema = buildJsonObject {
            put("type", "object")
            putJsonObject("properties") {
                putJsonObject("platform") {
                    put("type", "string")
                    putJsonArray("enum") {
                        add(JsonPrimitive("android"))
                        add(JsonPrimitive("ios"))
                    }
                }
                putJsonObject("libraries") {
                    put("type", "array")
                    putJsonObject("items") {
                        put("type", "string")
                        putJsonArray("enum") {
                            add(JsonPrimitive("instrumentation"))
                            add(JsonPrimitive("interceptor"))
                        }
                    }
                    // An empty array is also refused in parseLibraries, so the handler enforces
                    // this rule even when the schema is not checked.
                    put("minItems", 1)
                }
                putJsonObject("applicationIds") {
                    put("type", "array")
                    putJsonObject("items") {
                        put("type", "string")
                        // readStringList also trims entries and drops blank ones, so a
                        // whitespace-only entry is ignored rather than rejected.
                        put("minLength", 1)
                    }
                }
                putJsonObject("variants") {
                    put("type", "array")
                    putJsonObject("items") {
                        put("type", "string")
                        put("minLength", 1)
                    }
                }
                putJsonObject("configurations") {
                    put("type", "array")
                    putJsonObject("items") {
                        put("type", "string")
                        put("minLength", 1)
                    }
                }
                putJsonObject("onlyListed") { put("type", "boolean") }
            }
            putJsonArray("required") { add(JsonPrimitive("platform")) }
            put("additionalProperties", false)
        }.toString(),
        tier = McpToolTier.READ,
    ) { json -> buildResult(json, getVersions) }

    private suspend fun buildResult(
        json: JsonObject,
        getVersions: suspend () -> LibraryVersions,
    ): McpToolResult {
        // Both parses run before the platform is read, so a bad `libraries` or list argument is
        // reported even when `platform` is wrong. The null-safe orEmpty guards against an
        // exception that carries no message.
        val libraries = parseLibraries(json).getOrElse { return McpToolResult.error(it.message.orEmpty()) }
        val scope = parseOptions(json).getOrElse { return McpToolResult.error(it.message.orEmpty()) }
        // Any value other than the two platform names, including one JsonArgs cannot read as a
        // string, reaches the else branch.
        return when (JsonArgs.getString(json, "platform")) {
            "android" -> {
                if (scope.configurations.isNotEmpty()) {
                    return McpToolResult.error(
                        "`configurations` is iOS; on Android pick builds with " +
                            "`variants` or `applicationIds`.",
                    )
                }
                // For example, `onlyListed: true` with no `applicationIds` and no `variants` is an
                // error, provided SdkScope.isEmpty counts `configurations` too (that list is
                // already rejected just above).
                if (scope.onlyListed && scope.isEmpty) {
                    return McpToolResult.error(
                        "`onlyListed` needs `applicationIds` or " +
                            "`variants`.",
                    )
                }
                // getVersions runs only after every check has passed, so a rejected call never
                // triggers a version lookup.
                McpToolResult.text(SetupGuideBuilder.buildAndroidGuide(libraries, scope, getVersions()))
            }
            "ios" -> {
                // Only the first conflict found is reported. With both `variants` and `onlyListed`
                // set, the caller sees only the `variants` message.
                iosConflictMessage(scope)?.let { return McpToolResult.error(it) }
                McpToolResult.text(SetupGuideBuilder.buildIosGuide(libraries, scope, getVersions()))
            }
            else -> McpToolResult.error("`platform` is android or ios.")
        }
    }

    /**
     * iOS takes no `variants` and no `onlyListed`, and its Info.plist key takes
     * bundle ids or configurations, not both: such arguments get an error
     * instead of being dropped.
     */
    private fun iosConflictMessage(scope: SdkScope) = when {
        scope.variants.isNotEmpty() ->
            "`variants` is Android; on iOS pick builds with " +
                "`configurations` or `applicationIds` (bundle ids)."
        scope.onlyListed ->
            "`onlyListed` is Android only: on iOS debuggable builds always " +
                "run the libraries, and the release key adds builds."
        // This check runs last, so it only applies once `variants` is empty and `onlyListed` is
        // false.
        scope.applicationIds.isNotEmpty() && scope.configurations.isNotEmpty() ->
            "Give `applicationIds` or `configurations`, not both: the " +
                "Info.plist key takes one form."
        else -> null
    }

    private fun parseLibraries(json: JsonObject): Result<Set<HookType>> {
        // A missing `libraries` key selects every HookType. A value that is present but not an
        // array, such as a bare string, is treated the same as a missing key.
        val array = json["libraries"] as? JsonArray ?: return Result.success(HookType.entries.toSet())
        // Elements that are not strings, or are JSON null, map to null here and then hit the error
        // branch below.
        val names = array.map { (it as? JsonPrimitive)?.contentOrNull }
        // toSortedSet removes duplicates and orders the entries by enum order, so
        // ["interceptor","instrumentation","interceptor"] becomes {INSTRUMENTATION, INTERCEPTOR}.
        return runCatching {
            names.map { name ->
                when (name) {
                    "instrumentation" -> HookType.INSTRUMENTATION
                    "interceptor" -> HookType.INTERCEPTOR
                    else -> throw IllegalArgumentException(
                        "`libraries` holds instrumentation and/or interceptor.",
                    )
                }
            }.toSortedSet()
        }.mapCatching { set ->
            if (set.isEmpty()) throw IllegalArgumentException("`libraries` needs instrumentation and/or interceptor.")
            set
        }
    }

    /**
     * runCatching turns a getOrThrow failure inside readStringList into a failed Result, which
     * buildResult reports as an error. The `== true` comparison makes an absent or unreadable
     * `onlyListed` count as false.
     */
    private fun parseOptions(json: JsonObject): Result<SdkScope> = runCatching {
        SdkScope(
            applicationIds = readStringList(json, "applicationIds"),
            variants = readStringList(json, "variants"),
            configurations = readStringList(json, "configurations"),
            onlyListed = JsonArgs.getBoolean(json, "onlyListed") == true,
        )
    }

    /**
     * Each entry is trimmed, blank entries are dropped, and duplicates are removed while the first
     * occurrence keeps its place. For example, [" app.qa ", "app.qa", ""] becomes ["app.qa"].
     */
    private fun readStringList(json: JsonObject, key: String): List<String> =
        JsonArgs.getStringsOrEmpty(json, key).getOrThrow().map { it.trim() }.filter { it.isNotEmpty() }.distinct()
}
