package app.mcp.tools

/**
 * An error message if any value in [translations] spans more than one line
 * (contains a line break), else null. Empty values are fine.
 */
fun lineBreakError(translations: Map<String, String?>): String? {
    // '\r' is checked too, so a lone carriage return also counts. Null values never offend.
    val offending = translations.filterValues { v -> v != null && ('\n' in v || '\r' in v) }.keys
    return if (offending.isEmpty()) {
        null
    } else {
        "Values must be one line (no line breaks): ${offending.joinToString()}."
    }
}

/** [lineBreakError] called on an object. */
object LineBreakCheck {
    fun lineBreakError(translations: Map<String, String?>): String? = app.mcp.tools.lineBreakError(translations)
}
