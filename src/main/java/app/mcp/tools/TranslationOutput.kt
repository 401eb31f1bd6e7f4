package app.mcp.tools

/** What a translation check of a flow leaves behind: each app's language after the flow's setLanguage steps. */
class TranslationOutput {
    private val languages = linkedMapOf<String, String>()

    /** Records that app [appId] is in language [code] from here on. */
    fun setLanguage(appId: String, code: String) {
        languages[appId] = code
    }

    /** The final language code by app id, in the order the apps were first recorded. */
    fun activeLanguages(): Map<String, String> = languages.toMap()
}
