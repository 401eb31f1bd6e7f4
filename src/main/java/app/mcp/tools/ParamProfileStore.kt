package app.mcp.tools

import ge.devtool.app.storage.AppHome
import java.io.File
import kotlinx.coroutines.flow.StateFlow
import kotlinx.serialization.Serializable
import kotlinx.serialization.serializer

/**
 * The project's param profiles, the active one, the param sources (secret and request keys) and
 * the machine-local secret values. The project keeps
 * `param-profiles.json`; the secret values stay in `secrets.json` under `devtool.home`, by project
 * folder, profile name and key.
 */
class ParamProfileStore(private val appState: AppState) {

    private val file = JsonFileState(ParamData.serializer(), ParamData()) {
        File(appState.requireProjectDir(), "param-profiles.json")
    }

    private val secrets = JsonFileState(serializer<Map<String, Map<String, Map<String, String>>>>(), emptyMap()) {
        AppHome.file("secrets.json")
    }

    /** Every param profile, in list order. */
    val profiles: StateFlow<List<ParamProfile>> = file.view { it.profiles }

    fun profiles(): StateFlow<List<ParamProfile>> = profiles

    val profilesFlow: StateFlow<List<ParamProfile>> get() = profiles

    /** The profile @key reads from by default; null when none is chosen. */
    val activeProfileFlow: StateFlow<ParamProfile?> = file.view { data -> data.profiles.firstOrNull { it.id == data.active } }

    fun activeProfile(): StateFlow<ParamProfile?> = activeProfileFlow

    /** The project's secret and request keys. */
    val keyStore: StateFlow<KeyStore> = file.view { KeyStore(it.secretKeys, it.requestKeys) }

    fun keyStore(): StateFlow<KeyStore> = keyStore

    val sourcesFlow: StateFlow<KeyStore> get() = keyStore

    /**
     * Machine-local secret values by (profile name, key). Only the names may leave the program:
     * the values are for runs.
     */
    val secretsFlow: StateFlow<Map<Pair<String, String>, String>> = secrets.view { all ->
        all[appState.requireProjectDir().absolutePath].orEmpty()
            .flatMap { (profile, values) -> values.map { (key, value) -> (profile to key) to value } }.toMap()
    }

    fun deleteProfile(id: String): Unit = file.update { data ->
        data.copy(profiles = data.profiles.filter { it.id != id }, active = data.active.takeIf { it != id })
    }

    /** Sets the key names of profile [id] to [keys]; the values of the keys left out go too. */
    fun replaceKeys(id: String, keys: List<String>): Unit = file.update { data ->
        data.copy(profiles = data.profiles.map { if (it.id == id) it.copy(keys = keys, params = it.params.filterKeys(keys::contains)) else it })
    }

    fun setActive(id: String): Unit = file.update { it.copy(active = id) }

    /**
     * Creates the profile named [name] or changes the existing one (matched by name, ignoring
     * case): each given key gets its value, a null value removes the key, others keep theirs.
     */
    fun saveProfile(name: String, params: Map<String, String?>): ParamProfile {
        val old = profiles.value.firstOrNull { it.name.equals(name, ignoreCase = true) }
            ?: ParamProfile(JsonFileState.newId(), name, emptyList(), emptyMap())
        val removed = params.filterValues { it == null }.keys
        val saved = old.copy(
            keys = (old.keys + params.keys).distinct() - removed,
            params = old.params - removed + params.mapNotNull { (key, value) -> value?.let { key to it } },
        )
        file.update { data -> data.copy(profiles = data.profiles.replacing(saved) { it.id == saved.id }) }
        return saved
    }

    /** Creates or replaces request key [key]; answers an error message, or null when saved. */
    fun saveRequestKey(key: String, spec: HttpRequestSpec): String? {
        if (keyStore.value.kindOf(key) == KeyKind.SECRET) return "@$key is a secret key."
        file.update { it.copy(requestKeys = it.requestKeys + (key to spec)) }
        return null
    }

    /**
     * Sends request key [key] as a run with profile [profileName] would: the keys it uses are
     * resolved first (values, secrets, other request keys), with its retries.
     */
    suspend fun fetchValue(profileName: String, key: String): FetchResult {
        val values = profiles.value.firstOrNull { it.name == profileName }?.params.orEmpty()
        val profileSecrets = secretsFlow.value.filterKeys { it.first == profileName }.mapKeys { it.key.second }
        return RequestFetcher.fetch(key, RequestFetcher.Sources(keyStore.value, values, profileSecrets))
    }
}

/** The content of `param-profiles.json`: profiles, the active one's id and the param sources. */
@Serializable
private data class ParamData(
    val profiles: List<ParamProfile> = emptyList(),
    val active: String? = null,
    val secretKeys: List<String> = emptyList(),
    val requestKeys: Map<String, HttpRequestSpec> = emptyMap(),
)
