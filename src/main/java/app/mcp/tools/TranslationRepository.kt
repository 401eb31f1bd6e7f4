package app.mcp.tools

import java.io.File
import java.util.Locale
import kotlinx.coroutines.flow.StateFlow
import kotlinx.serialization.Serializable

/**
 * The project's translation apps, their languages and keys, kept in `translations.json`. Flows reference a translation as @prefix.key.
 */
class TranslationRepository(private val appState: AppState) {

    private val file = JsonFileState(TranslationData.serializer(), TranslationData()) {
        File(appState.requireProjectDir(), "translations.json")
    }

    /** Every translation app (= [appsFlow]). */
    val state: StateFlow<TranslationRegistry> = file.view { TranslationRegistry(it.apps) }

    val appsFlow: StateFlow<TranslationRegistry> get() = state

    /** The apps alone, for the translation lint context. */
    val apps: StateFlow<List<TranslationApp>> = file.view { it.apps }

    /** The app tools use when none is named and there are several; null when none is set. */
    val default: StateFlow<TranslationApp?> = file.view { data -> data.apps.firstOrNull { it.id == data.defaultApp } }

    /** Adds an app; false when [name] or [prefix] is already used. */
    fun addApp(name: String, prefix: String): Boolean {
        if (apps.value.any { it.name.equals(name, true) || it.prefix.equals(prefix, true) }) return false
        file.update { it.copy(apps = it.apps + TranslationApp(JsonFileState.newId(), name, prefix)) }
        return true
    }

    /** Adds a language column (a name like "Russian" or a code); false for a duplicate or an invalid one. */
    fun addLanguage(appId: String, language: String): Boolean {
        val added = languageOf(language) ?: return false
        val app = apps.value.firstOrNull { it.id == appId } ?: return false
        if (ConfigHelper.findLanguageCode(app, added.code) != null || ConfigHelper.findLanguageCode(app, added.name) != null) return false
        change(appId) { it.copy(languages = it.languages + added) }
        return true
    }

    fun deleteApp(appId: String): Unit = file.update { data -> data.copy(apps = data.apps.filter { it.id != appId }) }

    fun removeLanguage(appId: String, code: String): Unit = change(appId) { app ->
        app.copy(
            activeLanguageCode = app.activeLanguageCode.takeIf { it != code },
            languages = app.languages.filter { it.code != code },
            keys = app.keys.map { it.copy(values = it.values - code) },
        )
    }

    fun removeKeyAt(appId: String, index: Int): Unit = change(appId) { it.copy(keys = it.keys.filterIndexed { i, _ -> i != index }) }

    /** Makes sure app [appId] ends in one blank key row, ready for [addKey]. */
    fun ensureApp(appId: String): Unit = change(appId) { app ->
        if (app.keys.lastOrNull()?.key?.isBlank() == true) app else app.copy(keys = app.keys + TranslationKey(""))
    }

    /** Names the key row at [index] of app [appId] (the trailing blank row [ensureApp] leaves). */
    fun addKey(appId: String, index: Int, name: String): Unit = change(appId) { app ->
        app.copy(keys = app.keys.mapIndexed { i, key -> if (i == index) key.copy(key = name) else key })
    }

    /** Sets the text of the key at [keyIndex] in language [code]; "" clears it. */
    fun setValue(appId: String, keyIndex: Int, code: String, value: String): Unit = change(appId) { app ->
        app.copy(keys = app.keys.mapIndexed { i, key ->
            if (i != keyIndex) key else key.copy(values = if (value.isEmpty()) key.values - code else key.values + (code to value))
        })
    }

    /** Sets the app's active language (the one runs start in). */
    fun setLanguage(appId: String, code: String): Unit = change(appId) { it.copy(activeLanguageCode = code) }

    private fun change(appId: String, edit: (TranslationApp) -> TranslationApp) = file.update { data ->
        data.copy(apps = data.apps.map { if (it.id == appId) edit(it) else it })
    }

    /** The language a name ("German", any case) or a code ("de", "pt-BR") stands for, or null. */
    private fun languageOf(text: String): TranslationLanguage? {
        val codes = Locale.getISOLanguages().toSet()
        val locale = codes.map(Locale::forLanguageTag).firstOrNull { it.getDisplayLanguage(Locale.ENGLISH).equals(text, true) }
            ?: Locale.forLanguageTag(text).takeIf { it.language in codes && it.toLanguageTag().equals(text, true) }
            ?: return null
        return TranslationLanguage(locale.toLanguageTag(), locale.getDisplayName(Locale.ENGLISH))
    }
}

/** A snapshot of every translation app. */
data class TranslationRegistry(val apps: List<TranslationApp>)

/** The content of `translations.json`: the apps and the default one's id. */
@Serializable
private data class TranslationData(val apps: List<TranslationApp> = emptyList(), val defaultApp: String? = null)
