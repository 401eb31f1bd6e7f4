package app.mcp.tools

import kotlinx.coroutines.flow.StateFlow

/**
 * The project's translation apps, their languages and keys (also AppRegistryState and
 * TranslationController). Flows reference a translation as @prefix.key.
 */
class TranslationRepository(private val appState: AppState) {

    /** Every translation app (= [appsFlow]). */
    val state: StateFlow<TranslationRegistry> get() = TODO("test data")

    val appsFlow: StateFlow<TranslationRegistry> get() = state

    /** The apps alone, for the translation lint context. */
    val apps: StateFlow<List<TranslationApp>> get() = TODO("test data")

    /** The app tools use when none is named and there are several; null when none is set. */
    val default: StateFlow<TranslationApp?> get() = TODO("test data")

    /** Adds an app; false when [name] or [prefix] is already used. */
    fun addApp(name: String, prefix: String): Boolean = TODO("test data")

    /** Adds a language column (a name like "Russian" or a code); false for a duplicate or an invalid one. */
    fun addLanguage(appId: String, language: String): Boolean = TODO("test data")

    fun deleteApp(appId: String): Unit = TODO("test data")

    fun removeLanguage(appId: String, code: String): Unit = TODO("test data")

    fun removeKeyAt(appId: String, index: Int): Unit = TODO("test data")

    /** Makes sure app [appId] ends in one blank key row, ready for [addKey]. */
    fun ensureApp(appId: String): Unit = TODO("test data")

    /** Names the key row at [index] of app [appId] (the trailing blank row [ensureApp] leaves). */
    fun addKey(appId: String, index: Int, name: String): Unit = TODO("test data")

    /** Sets the text of the key at [keyIndex] in language [code]; "" clears it. */
    fun setValue(appId: String, keyIndex: Int, code: String, value: String): Unit = TODO("test data")

    /** Sets the app's active language (the one runs start in). */
    fun setLanguage(appId: String, code: String): Unit = TODO("test data")
}

/** A snapshot of every translation app. */
data class TranslationRegistry(val apps: List<TranslationApp>)

typealias AppRegistryState = TranslationRepository

typealias TranslationController = TranslationRepository
