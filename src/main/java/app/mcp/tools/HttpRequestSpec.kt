package app.mcp.tools

import kotlinx.serialization.Serializable

/**
 * A request key's HTTP request. Every string may use @otherKey; [valuePath] is the dotted path
 * into the JSON answer ("" = the whole body); [sensitive] hides the fetched value and the body.
 */
@Serializable
data class HttpRequestSpec(
    val method: String = "GET",
    val url: String = "",
    val headers: List<KeyValue> = emptyList(),
    val bodyKind: BodyKind = BodyKind.NONE,
    val formFields: List<KeyValue> = emptyList(),
    val json: String = "",
    val valuePath: String = "",
    val insecure: Boolean = false,
    val sensitive: Boolean = true,
    val retry: RequestRetry = RequestRetry(),
) {
    /** = [valuePath]. */
    val value: String get() = valuePath

    /** = [bodyKind]. */
    val bodyType: BodyKind get() = bodyKind
}

/** One header or form field. */
@Serializable
data class KeyValue(val key: String, val value: String)

/** What a request sends as body. */
enum class BodyKind { NONE, FORM, JSON }

/** When a request key's fetch is tried again. */
@Serializable
data class RequestRetry(val mode: RetryMode = RetryMode.NONE)

/** NONE: one attempt; ON_FAILURE: tried again while the request fails or finds no value. */
enum class RetryMode { NONE, ON_FAILURE }
