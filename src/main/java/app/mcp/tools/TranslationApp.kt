package app.mcp.tools

import kotlinx.serialization.Serializable

/**
 * A translation app: its [prefix] (= handle) is how flows reference its keys (@prefix.key);
 * [activeLanguageCode] is the language runs start in.
 */
@Serializable
data class TranslationApp(
    val id: String,
    val name: String,
    val prefix: String,
    val activeLanguageCode: String? = null,
    val languages: List<TranslationLanguage> = emptyList(),
    val keys: List<TranslationKey> = emptyList(),
) {
    /** = [prefix]. */
    val handle: String get() = prefix
}

/** A language column of a translation app, e.g. code "de", name "German". */
@Serializable
data class TranslationLanguage(val code: String, val name: String)

/** A translation key row: its texts by language code. */
@Serializable
data class TranslationKey(val key: String, val values: Map<String, String> = emptyMap()) {
    /** = [key]. */
    val name: String get() = key
}
