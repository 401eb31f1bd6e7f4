package app.mcp.tools

/** Lint rule codes that are advice only: reported, never blocking a save. */
object AdviceRules {
    private val ADVICE = setOf("literal-translation")

    fun codes(): Set<String> = ADVICE
}
