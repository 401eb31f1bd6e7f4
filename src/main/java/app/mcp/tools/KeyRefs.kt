package app.mcp.tools

/** The @key references inside a request key's request, and the checks on them. */
object KeyRefs {

    /** The key names the request's strings reference as @key, each once, in order of use. */
    fun referencedKeys(spec: HttpRequestSpec): List<String> = TODO("test data")

    /**
     * Why request key [key] with [spec] can't be saved (a reference no profile or source knows,
     * a reference to itself, a cycle through other request keys), or null when it can.
     */
    fun validateRequestKey(
        key: String,
        spec: HttpRequestSpec,
        profiles: List<ParamProfile>,
        keyStore: KeyStore,
    ): String? = TODO("test data")
}
