/*
 * fetch resolves the @keys a request key references, recursing into other request keys, then hands
 * the filled spec to send. send repeats attempt, which builds the request and a client, sends it
 * and reads the value with valueAt. Sources is shared across the whole recursion. Its fetched map
 * holds one result per key, and its hidden set grows as secrets and sensitive values are read, so
 * later error texts mask them.
 */
package app.mcp.tools

import java.net.Socket
import java.net.URI
import java.net.URLEncoder
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.security.cert.X509Certificate
import java.time.Duration
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLEngine
import javax.net.ssl.X509ExtendedTrustManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Fetches request keys over HTTP as a run does: the @keys a request uses are resolved first (the
 * profile's values, its secrets, other request keys fetched before it), the request is sent with
 * its retries, and the value is read from the JSON answer by its dotted path.
 */
internal object RequestFetcher {

    /** Attempts of a request whose retry mode is ON_FAILURE, and the pause between two. */
    private const val MAX_ATTEMPTS = 3
    /**
     * With ON_FAILURE a key that never yields a value is sent three times with two 500 ms pauses,
     * so the pauses alone take 1 s.
     */
    private const val RETRY_PAUSE_MS = 500L

    /** Where one fetch reads its @keys from; request keys already fetched are kept for reuse. */
    class Sources(val keyStore: KeyStore, val values: Map<String, String>, val secrets: Map<String, String>) {
        /**
         * Each sent result, failed or not, is stored here, so a key used by several others in one
         * fetch is sent once and is not retried within the same Sources.
         */
        internal val fetched = mutableMapOf<String, FetchResult>()

        /** The secret and sensitive values in use, masked in every message. */
        internal val hidden = mutableSetOf<String>()
    }

    /** Fetches request key [key]; [pending] are the request keys waiting for it (a cycle fails). */
    suspend fun fetch(key: String, sources: Sources, pending: Set<String> = emptySet()): FetchResult {
        sources.fetched[key]?.let { return it }
        val spec = sources.keyStore.requestKeys()[key] ?: return failed("@$key isn't a request key.")
        val values = mutableMapOf<String, String>()
        // Every referenced key must resolve before anything is sent; the first missing one returns
        // a failure at once.
        for (name in KeyRefs.referencedKeys(spec)) {
            values[name] = when (sources.keyStore.kindOf(name)) {
                KeyKind.VALUE -> sources.values[name] ?: return failed("@$name has no value in the profile.")
                // A secret joins hidden as soon as it is read, so any later error text masks it.
                KeyKind.SECRET -> sources.secrets[name]?.also { sources.hidden += it }
                    ?: return failed("@$name has no secret value for the profile on this computer.")
                KeyKind.REQUEST -> {
                    // Example: A uses B and B uses A. fetch(B, pending={A}) finds A pending and
                    // fails, and A then fails with "@B got no value: @B and @A use each other."
                    if (name in pending || name == key) return failed("@$key and @$name use each other.")
                    val used = fetch(name, sources, pending + key)
                    val value = used.value ?: return failed("@$name got no value: ${used.error}")
                    if (RequestKeyTools.isSensitive(sources.keyStore.requestKeys().getValue(name), sources.keyStore)) sources.hidden += value
                    value
                }
            }
        }
        // Only a sent result is cached; the early failures above return without being stored.
        return send(spec, values, sources.hidden).also { sources.fetched[key] = it }
    }

    private suspend fun send(spec: HttpRequestSpec, values: Map<String, String>, hidden: Set<String>): FetchResult {
        val attempts = mutableListOf<String>()
        val tries = if (spec.retry.mode == RetryMode.ON_FAILURE) MAX_ATTEMPTS else 1
        var last = failed("not sent")
        for (number in 1..tries) {
            if (number > 1) delay(RETRY_PAUSE_MS)
            last = attempt(spec, values, hidden)
            // Each try adds a line, e.g. "attempt 1: HTTP 503" then "attempt 2: value found"; the
            // loop stops at the first value.
            attempts += "attempt $number: ${last.error ?: "value found"}"
            if (last.value != null) break
        }
        return last.copy(attempts = attempts)
    }

    private suspend fun attempt(spec: HttpRequestSpec, values: Map<String, String>, hidden: Set<String>): FetchResult {
        // Only an exception while sending ends up here; a non-2xx status is handled below with its
        // body kept.
        val response = runCatching {
            withContext(Dispatchers.IO) { client(spec.insecure).send(request(spec, values), HttpResponse.BodyHandlers.ofString()) }
        }.getOrElse { error ->
            val why = hidden.sortedByDescending { it.length }.fold("${error::class.simpleName}: ${error.message}") { text, value -> text.replace(value, "••••") }
            return failed(why)
        }
        val body = response.body()
        if (response.statusCode() !in 200..299) return FetchResult(null, "HTTP ${response.statusCode()}", body, emptyList())
        val value = valueAt(body, spec.valuePath)
            ?: return FetchResult(null, "HTTP ${response.statusCode()}, nothing at `${spec.valuePath}`", body, emptyList())
        return FetchResult(value, null, body, emptyList())
    }

    private fun request(spec: HttpRequestSpec, values: Map<String, String>): HttpRequest {
        fun fill(text: String, escape: (String) -> String = { it }) =
            KeyRefs.reference.replace(text) { match -> values[match.groupValues[1]]?.let(escape) ?: match.value }
        val builder = HttpRequest.newBuilder(URI(fill(spec.url))).timeout(Duration.ofSeconds(30))
        spec.headers.forEach { builder.header(fill(it.key), fill(it.value)) }
        val (type, body) = when (spec.bodyKind) {
            BodyKind.NONE -> null to null
            // Names and values are filled, then URL-encoded, so a value "a b&c" is sent as
            // "a+b%26c".
            BodyKind.FORM -> "application/x-www-form-urlencoded" to spec.formFields.joinToString("&") {
                URLEncoder.encode(fill(it.key), Charsets.UTF_8) + "=" + URLEncoder.encode(fill(it.value), Charsets.UTF_8)
            }
            // Values are escaped as JSON string contents with the quotes stripped, so the template
            // has to supply the quotes around a reference.
            BodyKind.JSON -> "application/json" to fill(spec.json) { JsonPrimitive(it).toString().removeSurrounding("\"") }
        }
        // A Content-Type header in the spec, in any letter case, wins over the one chosen from the
        // body kind.
        if (type != null && spec.headers.none { it.key.equals("Content-Type", ignoreCase = true) }) builder.header("Content-Type", type)
        return builder.method(spec.method, body?.let(HttpRequest.BodyPublishers::ofString) ?: HttpRequest.BodyPublishers.noBody()).build()
    }

    /** The value at the dotted [path] of a JSON [body] (array items by index); "" = the whole body. */
    fun valueAt(body: String, path: String): String? {
        // An empty path returns the raw body, even when it is not JSON.
        if (path.isEmpty()) return body
        var node: JsonElement = runCatching { Json.parseToJsonElement(body) }.getOrNull() ?: return null
        // Example: path "items.0.id" on {"items":[{"id":7}]} gives "7"; a non-numeric part on an
        // array, or a missing field, gives null.
        for (part in path.split('.')) {
            node = when (node) {
                is JsonObject -> node[part]
                is JsonArray -> part.toIntOrNull()?.let(node::getOrNull)
                else -> null
            } ?: return null
        }
        // Strings come back without quotes, objects and arrays as JSON text, and a JSON null
        // counts as no value.
        return when (node) {
            is JsonNull -> null
            is JsonPrimitive -> node.content
            else -> node.toString()
        }
    }

    /**
     * A failure made here carries no body and no attempts; send fills in attempts afterwards.
     */
    private fun failed(error: String) = FetchResult(null, error, null, emptyList())

    /**
     * A new client is built for each attempt, with a 10 s connect timeout, following redirects
     * except from HTTPS to HTTP.
     */
    private fun client(insecure: Boolean): HttpClient = HttpClient.newBuilder()
        .connectTimeout(Duration.ofSeconds(10))
        .followRedirects(HttpClient.Redirect.NORMAL)
        .apply { if (insecure) sslContext(SSLContext.getInstance("TLS").apply { init(null, arrayOf(TrustAll), null) }) }
        .build()

    /** For `insecure` requests: every certificate and host name is accepted. */
    private object TrustAll : X509ExtendedTrustManager() {
        override fun checkClientTrusted(chain: Array<X509Certificate>, authType: String) = Unit
        override fun checkServerTrusted(chain: Array<X509Certificate>, authType: String) = Unit
        override fun checkClientTrusted(chain: Array<X509Certificate>, authType: String, socket: Socket) = Unit
        override fun checkServerTrusted(chain: Array<X509Certificate>, authType: String, socket: Socket) = Unit
        override fun checkClientTrusted(chain: Array<X509Certificate>, authType: String, engine: SSLEngine) = Unit
        override fun checkServerTrusted(chain: Array<X509Certificate>, authType: String, engine: SSLEngine) = Unit
        override fun getAcceptedIssuers(): Array<X509Certificate> = emptyArray()
    }
}
