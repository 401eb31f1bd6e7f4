/*
 * Builds two MCP tools on a ParamProfileStore: one merges the call's arguments into an
 * HttpRequestSpec and saves it as a request key, the other fetches a saved key's value with a
 * chosen profile. Saving stops at the first failed step: name pattern, key kind, buildRequest, the
 * sensitivity check, KeyRefs validation, then the store's own save. Whether a request is sensitive
 * comes from its own flag plus reachesSensitiveKey, which follows request-key references
 * recursively. Both setting and testing use that check, and describeFetch uses its result to mask
 * output.
 */
package app.mcp.tools

import ge.devtool.app.plugin.api.mcp.McpTool
import ge.devtool.app.plugin.api.mcp.McpToolResult
import ge.devtool.app.plugin.api.mcp.McpToolTier

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject

/**
 * MCP tools to create, change and test request keys. A request key is defined once for
 * the whole project, not per profile. Every string of its request may use the other keys
 * of the profile in use, which can themselves be request keys.
 *
 * Both tools write an audit log entry when they act.
 */
internal object RequestKeyTools {

    /**
     * Allowed methods; buildRequest trims and uppercases the argument first, so "patch " is
     * accepted as PATCH while "HEAD" makes it return null.
     */
    private val methodNames = setOf("GET", "POST", "PUT", "PATCH", "DELETE")
    /**
     * One lambda is shared by both tools as their per-call tier; it delegates to tier, which
     * ignores the arguments.
     */
    private val tierProvider = { json: JsonObject -> tier(json) }

    /**
     * Only `key` is required and unknown properties are refused, so a change may send just the
     * fields it alters; buildRequest keeps the rest from the saved spec.
     */
    fun setRequestKeyTool(store: ParamProfileStore): McpTool = FlowMcpTools.newTool(
            "set_request_key",
            "Create or change a REQUEST param key: its value is fetched over HTTP when a run " +
                "uses @key (an id or token the backend makes, which a fixed value can't give). " +
                "Defined once for the project; every string may use @otherKey of the profile in " +
                "use (values, secrets, other request keys, fetched first). `value` is the dotted " +
                "path into the JSON response (`data.items.0.id`; empty = whole body). Give `form` " +
                "(form fields) or `json` (one JSON object as text) for a body. `sensitive` false " +
                "shows the fetched value in run logs (plain test data); a request that sends a " +
                "secret or a sensitive key's value stays sensitive. Changing a key keeps what " +
                "isn't given. The user is asked each time. Try it with test_request_key. A value " +
                "or secret key's name is refused.",
            schema = """{"type":"object","properties":{"key":{"type":"string"},""" +
                """"method":{"type":"string"},"url":{"type":"string"},""" +
                """"headers":{"type":"object","additionalProperties":{"type":"string"}},""" +
                """"form":{"type":"object","additionalProperties":{"type":"string"}},""" +
                """"json":{"type":"string"},"value":{"type":"string"},""" +
                """"sensitive":{"type":"boolean"},"insecure":{"type":"boolean"}},""" +
                """"required":["key"],"additionalProperties":false}""",
            tier = McpToolTier.RUN,
            callTierFn = tierProvider,
    ) { json -> setRequestKey(store, json) }

    fun testRequestKeyTool(store: ParamProfileStore): McpTool = FlowMcpTools.newTool(
            "test_request_key",
            "Send request key `key` now with param profile `profile` (default: the active one) " +
                "as a run would, keys it uses first, and show the value it got or why not, with " +
                "the last response body to pick a `value` path from; for a sensitive request both " +
                "stay hidden. The user is asked each time. Nothing is kept.",
            schema = """{"type":"object","properties":{"key":{"type":"string"},""" +
                """"profile":{"type":"string"}},"required":["key"],"additionalProperties":false}""",
            tier = McpToolTier.RUN,
            callTierFn = tierProvider,
            untrustedSource = "the response of a request key's server",
    ) ret@{ json ->
        val key = JsonArgs.getString(json, "key")?.trim().orEmpty()
        // Looked up only among the project-wide request keys, so a value or secret key's name, or
        // a key that is blank after trimming, ends here with an error.
        val spec = store.keyStore().value.requestKeys()[key]
                ?: return@ret McpToolResult.error("@$key isn't a request key.")
        val profileName = JsonArgs.getString(json, "profile")
        // Without a `profile` argument the active profile is used; if none is active the message
        // reads "No param profile is active.", and an unknown name gives "No param profile 'x'.".
        val profile = findProfile(store, profileName)
                ?: return@ret McpToolResult.error(
                        "No param profile ${profileName?.let { "'$it'" } ?: "is active"}.")
        // Logged before the fetch, so the attempt is recorded whatever the fetch returns.
        ConfigHelper.logAudit("test_request_key", "$key profile=${profile.label()}")
        // The store is given the profile's name(), even when the caller matched it by label.
        val result = store.fetchValue(profile.name(), key)
        // Sensitivity is worked out again from the current key store, so a key saved as
        // non-sensitive is still masked once one of its references reaches a secret.
        McpToolResult.text(
                "${describeFetch(key, isSensitive(spec, store.keyStore().value), result)} " +
                        "(profile '${profile.label()}')")
    }

    private fun setRequestKey(store: ParamProfileStore, json: JsonObject): McpToolResult {
        val key = JsonArgs.getString(json, "key")?.trim().orEmpty()
        if (!ConfigHelper.keyNamePattern.matches(key)) {
            return McpToolResult.error("Key names are letters, digits and _ (used as @$key).")
        }
        val keyStore = store.keyStore().value
        // The existing kind decides whether this name may hold a request key at all.
        val existingKind = keyStore.kindOf(key)
        // A name that some profile still holds as a value is refused.
        val belongsToProfile = existingKind == KeyKind.VALUE &&
                store.profiles().value.any { key in it.values() }
        // Saving goes on unless the name is a secret, or a value that some profile still holds;
        // either case drops to the error at the end.
        if (existingKind != KeyKind.SECRET && !belongsToProfile) {
            val existing = keyStore.requestKeys()[key]
            // The saved spec is the base, so a change keeps every field the call leaves out. Null
            // covers a bad method, an empty url, two bodies or non-object JSON.
            val spec = buildRequest(json, existing) ?: return McpToolResult.error(
                    "Give `url`; `method` is one of ${methodNames.joinToString()}; " +
                            "give `form` or `json` for a body, not both; `json` must be one JSON object.")
            // Only checked when the merged spec is non-sensitive; for example, sensitive=false
            // with a header using @token, where token is a secret, is refused.
            if (!spec.sensitive && reachesSensitiveKey(spec, keyStore)) {
                return McpToolResult.error(
                        "@$key sends a secret or a sensitive key's value, so it stays sensitive: " +
                                "leave `sensitive` true.")
            }
            // Returns a message on failure and null when the key and its references are
            // acceptable.
            KeyRefs.validateRequestKey(key, spec, store.profiles().value, keyStore)?.let {
                return McpToolResult.error(it)
            }
            // A non-null result is the store's error text; null means the spec was saved.
            store.saveRequestKey(key, spec)?.let { return McpToolResult.error(it) }
            // References to token and userId give "@token, @userId"; a request using no keys logs
            // "none".
            val uses = KeyRefs.referencedKeys(spec).joinToString { "@$it" }.ifEmpty { "none" }
            ConfigHelper.logAudit("set_request_key",
                    "${if (existing == null) "created" else "changed"} $key: ${spec.method} ${spec.url} " +
                            "uses=$uses sensitive=${spec.sensitive} insecure=${spec.insecure}")
            return McpToolResult.text("Saved request key @$key (${spec.method} ${spec.url}). " +
                    "Try it with test_request_key.")
        }
        // The kind's lowercased enum name fills the message, such as "secret key".
        return McpToolResult.error(
                "@$key is a ${existingKind.name.lowercase()} key; pick another name " +
                        "for the request key.")
    }

    private fun findProfile(store: ParamProfileStore, name: String?): ParamProfile? =
            if (name != null) {
                // Matches the exact name, or the label ignoring case; the first profile in list
                // order wins.
                store.profiles().value.firstOrNull { it.name() == name || it.label().equals(name, true) }
            } else {
                store.activeProfile().value
            }

    /** True when the request's fetched value and response must stay hidden. */
    fun isSensitive(spec: HttpRequestSpec, store: KeyStore): Boolean =
            spec.sensitive || reachesSensitiveKey(spec, store)

    /**
     * True when the request uses a secret, or a request key whose own value stays hidden
     * (sensitive or itself reaching a secret). Request keys count: a chain of two cannot
     * disguise a secret as plain test data.
     */
    fun reachesSensitiveKey(spec: HttpRequestSpec, store: KeyStore,
                            visited: MutableSet<String> = mutableSetOf()): Boolean =
            KeyRefs.referencedKeys(spec).any { name ->
                when (store.kindOf(name)) {
                    // A direct secret reference makes the whole request sensitive.
                    KeyKind.SECRET -> true
                    KeyKind.REQUEST -> {
                        val ref = store.requestKeys().getValue(name)
                        // visited.add returns false for a name already walked, which ends a loop
                        // such as a→b→a; the referenced key's own sensitive flag is still checked
                        // each time it is reached.
                        ref.sensitive || (visited.add(name) && reachesSensitiveKey(ref, store, visited))
                    }
                    // Plain values never make a request sensitive.
                    KeyKind.VALUE -> false
                }
            }

    /** What a fetch produced, shaped for the agent. */
    fun describeFetch(key: String, sensitive: Boolean, result: FetchResult): String {
        // A sensitive value shows only four bullets and its length, e.g. a 36-character token
        // gives "@k = •••• (36 characters, sensitive)"; with no value, the result's error is shown
        // instead.
        val got = result.value?.let {
            if (sensitive) "@$key = ${"•".repeat(4)} (${it.length} characters, sensitive)"
            else "@$key = $it"
        } ?: "@$key got no value: ${result.error}"
        // The body helps pick the `value` path.
        val body = result.body?.let {
            // Only the first 2,000 characters of the body are shown.
            if (sensitive) "\nResponse body hidden: the request is sensitive."
            else "\nLast response body:\n${it.take(2_000)}"
        }.orEmpty()
        // The attempt count always follows, e.g. "@id = 42, 3 attempts" and then the body part if
        // there is one.
        return "$got, ${result.attempts.size} attempts$body"
    }

    /** Merges the given arguments over a request's own; null when one is invalid. */
    fun buildRequest(json: JsonObject, base: HttpRequestSpec?): HttpRequestSpec? {
        // A new key starts from the spec's defaults.
        val current = base ?: HttpRequestSpec()
        val method = (JsonArgs.getString(json, "method") ?: current.method)
                .trim().uppercase()
        if (method !in methodNames) return null
        // The url is trimmed only when given; a given blank url becomes empty and is refused
        // below.
        val url = JsonArgs.getString(json, "url")?.trim() ?: current.url
        // Null means `form` was absent, which differs from a given empty map: `form: {}` with no
        // `json` sets the body kind to NONE and clears the fields.
        val form = if (json.containsKey("form")) ConfigHelper.readStringMap(json, "form") else null
        val body = JsonArgs.getString(json, "json")?.trim()
        // Only the body values given in this call are checked, not the base's.
        if (url.isEmpty() || !hasValidBody(form, body)) return null
        // Given headers replace the whole list; absent headers keep the base's.
        val headers = if (json.containsKey("headers"))
            ConfigHelper.readStringMap(json, "headers").map { KeyValue(it.key, it.value) }
        else current.headers
        // copy keeps any field of the base not named here.
        return current.copy(
                method = method,
                url = url,
                headers = headers,
                bodyKind = bodyKind(form, body, current.bodyKind),
                formFields = form?.map { KeyValue(it.key, it.value) } ?: current.formFields,
                json = body ?: current.json,
                valuePath = JsonArgs.getString(json, "value")?.trim() ?: current.valuePath,
                insecure = JsonArgs.getBoolean(json, "insecure") ?: current.insecure,
                sensitive = JsonArgs.getBoolean(json, "sensitive") ?: current.sensitive,
        )
    }

    /** At most one body kind, and a JSON body must at least parse as a JSON object. */
    private fun hasValidBody(form: Map<String, String>?, json: String?): Boolean {
        // Refused only when both are non-empty, so an empty `json` beside a form is allowed.
        if (!form.isNullOrEmpty() && !json.isNullOrEmpty()) return false
        if (!json.isNullOrEmpty()) {
            // A parse failure or a non-object such as "[1]" counts as invalid.
            if (runCatching { Json.parseToJsonElement(json) }.getOrNull() !is JsonObject) return false
        }
        return true
    }

    /**
     * JSON wins over FORM. When both are absent the base kind stays; when only empty ones are
     * given the body becomes NONE.
     */
    private fun bodyKind(form: Map<String, String>?, json: String?, fallback: BodyKind) = when {
        !json.isNullOrEmpty() -> BodyKind.JSON
        !form.isNullOrEmpty() -> BodyKind.FORM
        json == null && form == null -> fallback
        else -> BodyKind.NONE
    }

    /**
     * Every call is reported as CONTROL, whatever its arguments.
     */
    private fun tier(json: JsonObject): McpToolTier = McpToolTier.CONTROL
}
