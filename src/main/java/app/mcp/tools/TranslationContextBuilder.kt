package app.mcp.tools

/** Builds the translation lint context: what the lint's "literal-translation" rule compares tapped literals against. */
object TranslationContextBuilder {
    fun build(apps: List<TranslationApp>): Map<String, List<String>> = TODO("flow language")
}
