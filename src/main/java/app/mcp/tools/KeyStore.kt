package app.mcp.tools

/** The project's param sources: secret keys (values on each machine) and request keys. */
data class KeyStore(
    val secretKeys: List<String>,
    /** The request keys by name (= [requestKeys]). */
    val requestFlows: Map<String, HttpRequestSpec>,
) {
    fun requestKeys(): Map<String, HttpRequestSpec> = requestFlows

    /** Where @[name]'s value comes from; any name that is neither secret nor request is VALUE. */
    fun kindOf(name: String): KeyKind = when (name) {
        in secretKeys -> KeyKind.SECRET
        in requestFlows -> KeyKind.REQUEST
        else -> KeyKind.VALUE
    }
}

/** Where a param key's value comes from: a profile's fixed value, a secret, or an HTTP request. */
enum class KeyKind { VALUE, SECRET, REQUEST }
