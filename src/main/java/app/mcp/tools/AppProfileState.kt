package app.mcp.tools

import ge.devtool.app.model.AppProfile
import java.io.File
import kotlinx.coroutines.flow.StateFlow
import kotlinx.serialization.Serializable

/** The project's app profiles and the active one, kept in `app-profiles.json`. */
class AppProfileState(private val appState: AppState) {

    private val file = JsonFileState(AppProfiles.serializer(), AppProfiles()) {
        File(appState.requireProjectDir(), "app-profiles.json")
    }

    /** Every app profile, in list order. */
    val profiles: StateFlow<List<AppProfile>> = file.view { it.profiles }

    val profilesFlow: StateFlow<List<AppProfile>> get() = profiles

    /** The profile runs use by default; null when none is chosen. */
    val activeProfileFlow: StateFlow<AppProfile?> = file.view { data -> data.profiles.firstOrNull { it.id == data.active } }

    fun deleteProfile(id: String): Unit = file.update { data ->
        AppProfiles(data.profiles.filter { it.id != id }, data.active.takeIf { it != id })
    }

    fun setActive(id: String): Unit = file.update { it.copy(active = id) }

    /**
     * Creates the profile named [name] or changes the existing one (matched by name, ignoring
     * case); a null id keeps the stored one, a blank one clears it. Answers the saved profile.
     */
    fun saveProfile(name: String, androidPackageId: String?, iosAppId: String?): AppProfile {
        val old = profiles.value.firstOrNull { it.name.equals(name, ignoreCase = true) }
            ?: AppProfile(JsonFileState.newId(), name)
        val saved = old.copy(
            androidPackageId = androidPackageId?.ifBlank { null } ?: old.androidPackageId.takeIf { androidPackageId == null },
            iosAppId = iosAppId?.ifBlank { null } ?: old.iosAppId.takeIf { iosAppId == null },
        )
        file.update { data -> data.copy(profiles = data.profiles.replacing(saved) { it.id == saved.id }) }
        return saved
    }

    /** The active profile's Android package id, "" with no active profile or no id. */
    fun androidPackage(): String = activeProfileFlow.value?.androidPackageId.orEmpty()
}

/** The content of `app-profiles.json`: the profiles and the active one's id. */
@Serializable
private data class AppProfiles(val profiles: List<AppProfile> = emptyList(), val active: String? = null)
