package app.mcp.tools

import ge.devtool.app.model.AppProfile
import kotlinx.coroutines.flow.StateFlow

/** The project's app profiles and the active one (also AppProfileController). */
class AppProfileState(private val appState: AppState) {

    /** Every app profile, in list order. */
    val profiles: StateFlow<List<AppProfile>> get() = TODO("test data")

    val profilesFlow: StateFlow<List<AppProfile>> get() = profiles

    /** The profile runs use by default; null when none is chosen. */
    val activeProfileFlow: StateFlow<AppProfile?> get() = TODO("test data")

    fun deleteProfile(id: String): Unit = TODO("test data")

    fun setActive(id: String): Unit = TODO("test data")

    /**
     * Creates the profile named [name] or changes the existing one (matched by name, ignoring
     * case); a null id keeps the stored one. Answers the saved profile.
     */
    fun saveProfile(name: String, androidPackageId: String?, iosAppId: String?): AppProfile = TODO("test data")

    /** The active profile's Android package id, "" with no active profile or no id. */
    fun androidPackage(): String = activeProfileFlow.value?.androidPackageId.orEmpty()
}

typealias AppProfileController = AppProfileState
