package ge.devtool.app.model

/** The form of a linked test case key: a Jira project key, -T and a number (PROJ-T123). */
object CaseKeys {
    private val pattern = Regex("[A-Z][A-Z0-9_]*-T[0-9]+")

    /** Null when [key] is a case key, else the reason it isn't. */
    fun validate(key: String): String? =
        if (pattern.matches(key)) null
        else "'$key' isn't a test case key: a Jira project key, -T and a number (PROJ-T123)."

    fun isValid(key: String): Boolean = validate(key) == null
}
