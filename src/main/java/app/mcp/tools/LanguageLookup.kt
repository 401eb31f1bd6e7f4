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
    ): Result<Pair<String, String>?> = TODO("test data")
}
