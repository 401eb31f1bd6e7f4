package app.mcp.tools

/** Builds the translation lint context: what the lint's "literal-translation" rule compares tapped literals against. */
object TranslationContextBuilder {
    /** Each translation as its reference ("@prefix.key") with its texts in every language. */
    fun build(apps: List<TranslationApp>): Map<String, List<String>> =
        apps.flatMap { app ->
            app.keys.filter { it.key.isNotBlank() }.map { key -> "@${app.prefix}.${key.key}" to key.values.values.filter(String::isNotBlank).distinct() }
        }.toMap()
}
