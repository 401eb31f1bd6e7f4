package app.mcp.tools

import ge.devtool.app.storage.AuditLog
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

object ConfigHelper {

    /** What a valid key name looks like. */
    val keyNamePattern = Regex("^[A-Za-z_][A-Za-z0-9_]*$")

    /** Whether @p ident points at [app] (its id, its name or its @handle). */
    fun matchesApp(
        app: TranslationApp,
        ident: String,
    ) = app.id == ident || app.name.equals(ident, true) || app.handle.equals(ident, true)

    /** Resolve app [ident], or the only / default app when absent. */
    fun findApp(
        repo: TranslationRepository,
        ident: String?,
    ): TranslationApp? {
        val apps = repo.state.value.apps
        // The elvis applies only inside the else branch. A given ident that matches nothing yields
        // null, never the default. Without an ident, a lone app wins, otherwise the repository
        // default, which may be null.
        return if (ident != null) apps.firstOrNull { matchesApp(it, ident) } else apps.singleOrNull() ?: repo.default.value
    }

    fun appNotFoundMessage(
        repo: TranslationRepository,
        ident: String?,
    ): String {
        // With no apps, the message ends in an empty list after "Apps:".
        val available = repo.state.value.apps.joinToString { "${it.name} (@${it.handle})" }
        return (if (ident == null) "Say which translation `app`." else "No translation app '$ident'.") +
            " Apps: $available"
    }

    /**
     * The code of the first language of [app] whose code or name equals [name],
     * ignoring case.
     */
    fun findLanguageCode(
        app: TranslationApp,
        name: String,
    ): String? = app.languages.firstOrNull { it.code.equals(name, true) || it.name.equals(name, true) }?.code

    /** An error message if any of [names] is not a valid key name. */
    fun invalidKeyNameError(names: Collection<String>): String? {
        // Each name must match whole. For example, "1abc" and "a-b" are rejected and "_a1" passes.
        val invalid = names.filterNot { keyNamePattern.matches(it) }
        return if (invalid.isEmpty()) {
            null
        } else {
            "Invalid key names (letters, digits and _ only, not starting with a digit): ${invalid.joinToString()}."
        }
    }

    /** Warnings for any of [names] that reference secrets or request fields. */
    fun secretKeyWarnings(
        names: Collection<String>,
        keyStore: KeyStore,
    ): String? {
        val warnings =
            names.mapNotNull {
                when (keyStore.kindOf(it)) {
                    KeyKind.SECRET -> "@$it is a secret key: set it in Profiles › Params."
                    KeyKind.REQUEST -> "@$it is a request key: change it with set_request_key."
                    KeyKind.VALUE -> null
                }
            }
        // All warnings share one string, separated by spaces. The result is null when every name
        // is of kind VALUE.
        return if (warnings.isEmpty()) null else warnings.joinToString(" ")
    }

    /** Record a change in the audit log under the MCP actor. */
    fun logAudit(
        action: String,
        detail: String,
    ) = AuditLog.log("MCP", action, detail = detail)

    /** The string values of [key] if it is a JSON object, else empty; non-primitive entries are skipped. */
    fun readStringMap(
        obj: JsonObject,
        key: String,
    ): Map<String, String> = (obj[key] as? JsonObject)?.mapNotNull { (k, v) -> (v as? JsonPrimitive)?.contentOrNull?.let { k to it } }?.toMap() ?: emptyMap()

    /**
     * The string values of [key] if it is a JSON object of strings or nulls, else
     * empty. A present JSON `null` entry reads as a null value.
     */
    fun readNullableStringMap(
        obj: JsonObject,
        key: String,
    ): Map<String, String?> = (obj[key] as? JsonObject)?.mapValues { (_, v) -> if (v is JsonNull) null else (v as? JsonPrimitive)?.contentOrNull } ?: emptyMap()

    /**
     * The `keys` section of [obj], mapping each entry to a {key: value} map whose
     * JSON `null` values read as null, or null when [obj] carries no `keys` object
     * or any of its entries is not an object.
     */
    fun readKeysSection(obj: JsonObject): Map<String, Map<String, String?>>? {
        val section = obj["keys"] as? JsonObject ?: return null
        // LinkedHashMap keeps the entries in the order the JSON gives them.
        val result = LinkedHashMap<String, Map<String, String?>>()
        for ((key, inner) in section) {
            // One non-object entry discards the whole section, not just that entry.
            val values = inner as? JsonObject ?: return null
            // Nested objects or arrays also read as null, the same as an explicit JSON null.
            result[key] = values.mapValues { (_, v) -> if (v is JsonNull) null else (v as? JsonPrimitive)?.contentOrNull }
        }
        return result
    }
}
