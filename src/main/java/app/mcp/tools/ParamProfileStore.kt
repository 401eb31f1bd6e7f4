package app.mcp.tools

import kotlinx.coroutines.flow.StateFlow

/**
 * The project's param profiles, the active one, the param sources (secret and request keys) and
 * the machine-local secret values (also ParamProfileController).
 */
class ParamProfileStore(private val appState: AppState) {

    /** Every param profile, in list order. */
    val profiles: StateFlow<List<ParamProfile>> get() = TODO("test data")

    fun profiles(): StateFlow<List<ParamProfile>> = profiles

    val profilesFlow: StateFlow<List<ParamProfile>> get() = profiles

    /** The profile @key reads from by default; null when none is chosen. */
    val activeProfileFlow: StateFlow<ParamProfile?> get() = TODO("test data")

    fun activeProfile(): StateFlow<ParamProfile?> = activeProfileFlow

    /** The project's secret and request keys. */
    val keyStore: StateFlow<KeyStore> get() = TODO("test data")

    fun keyStore(): StateFlow<KeyStore> = keyStore

    val sourcesFlow: StateFlow<KeyStore> get() = keyStore

    /**
     * Machine-local secret values by (profile name, key). Only the names may leave the program:
     * the values are for runs.
     */
    val secretsFlow: StateFlow<Map<Pair<String, String>, String>> get() = TODO("test data")

    fun deleteProfile(id: String): Unit = TODO("test data")

    /** Sets the key names of profile [id] to [keys]. */
    fun replaceKeys(id: String, keys: List<String>): Unit = TODO("test data")

    fun setActive(id: String): Unit = TODO("test data")

    /**
     * Creates the profile named [name] or changes the existing one (matched by name, ignoring
     * case): each given key gets its value, a null value removes the key, others keep theirs.
     */
    fun saveProfile(name: String, params: Map<String, String?>): ParamProfile = TODO("test data")

    /** Creates or replaces request key [key]; answers an error message, or null when saved. */
    fun saveRequestKey(key: String, spec: HttpRequestSpec): String? = TODO("test data")

    /**
     * Sends request key [key] as a run with profile [profileName] would: the keys it uses are
     * resolved first (values, secrets, other request keys), with its retries.
     */
    suspend fun fetchValue(profileName: String, key: String): FetchResult = TODO("test data")
}

typealias ParamProfileController = ParamProfileStore
