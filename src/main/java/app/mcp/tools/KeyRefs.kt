package app.mcp.tools

/** The @key references inside a request key's request, and the checks on them. */
object KeyRefs {

    /** An @key reference; an @ inside a word (an e-mail address) is none. */
    internal val reference = Regex("(?<![A-Za-z0-9_])@([A-Za-z_][A-Za-z0-9_]*)")

    /** The key names the request's strings reference as @key, each once, in order of use. */
    fun referencedKeys(spec: HttpRequestSpec): List<String> =
        (listOf(spec.url) + (spec.headers + spec.formFields).flatMap { listOf(it.key, it.value) } + spec.json)
            .flatMap { text -> reference.findAll(text).map { it.groupValues[1] } }
            .distinct()

    /**
     * Why request key [key] with [spec] can't be saved (a reference no profile or source knows,
     * a reference to itself, a cycle through other request keys), or null when it can.
     */
    fun validateRequestKey(
        key: String,
        spec: HttpRequestSpec,
        profiles: List<ParamProfile>,
        keyStore: KeyStore,
    ): String? {
        val used = referencedKeys(spec)
        if (key in used) return "@$key can't use itself."
        val known = profiles.flatMap { it.keys + it.params.keys } + keyStore.secretKeys + keyStore.requestFlows.keys
        used.firstOrNull { it !in known }?.let { return "@$it is unknown: no param profile or param source has it." }
        val specs = keyStore.requestFlows + (key to spec)
        // The path from [key] through the request keys that reach [name], ending back at [key].
        fun cycle(name: String, path: List<String>): List<String>? = when {
            name == key -> path + name
            name in path -> null
            else -> specs[name]?.let { next -> referencedKeys(next).firstNotNullOfOrNull { cycle(it, path + name) } }
        }
        return used.firstNotNullOfOrNull { cycle(it, listOf(key)) }
            ?.let { path -> "@$key would make a cycle: ${path.joinToString(" → ") { "@$it" }}." }
    }
}
