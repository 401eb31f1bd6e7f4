package app.mcp.tools

/** Finds a translation language by name or code, for run-setting bindings. */
object LanguageLookup {

    /**
     * The language [language] (name or code) of app [app] (name, id or prefix), or of every app
     * that has it when [app] is null: success(appId to languageCode), appId "" for every app;
     * a failure names what is unknown.
     */
    fun resolve(
        registry: TranslationRegistry,
        app: String?,
        language: String,
    ): Result<Pair<String, String>?> {
        if (app == null) {
            val code = registry.apps.firstNotNullOfOrNull { ConfigHelper.findLanguageCode(it, language) }
                ?: return Result.failure(IllegalArgumentException("No translation app has language '$language'."))
            return Result.success("" to code)
        }
        val found = registry.apps.firstOrNull { ConfigHelper.matchesApp(it, app) }
            ?: return Result.failure(IllegalArgumentException("No translation app '$app'."))
        val code = ConfigHelper.findLanguageCode(found, language)
            ?: return Result.failure(IllegalArgumentException("'${found.name}' has no language '$language'."))
        return Result.success(found.id to code)
    }
}
