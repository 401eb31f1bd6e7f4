package app.mcp.tools

import kotlinx.coroutines.flow.StateFlow

/**
 * What each scenario and chain always runs with, whatever is active: a device-config profile,
 * the active network mocks and the starting translation language.
 */
class RunBindings(private val appState: AppState) {

    /** One binding per scenario of the project. */
    val scenarios: StateFlow<List<RunBinding>> get() = TODO("test data")

    /** One binding per chain of the project. */
    val chains: StateFlow<List<RunBinding>> get() = TODO("test data")

    /** Pins device-config profile [profileId]; null unpins. */
    fun setScenarioProfile(id: String, profileId: String?): Unit = TODO("test data")

    fun setChainProfile(id: String, profileId: String?): Unit = TODO("test data")

    /** Sets the active mocks (see MockSelection). */
    fun setScenarioMocks(id: String, mocks: Set<String>): Unit = TODO("test data")

    fun setChainMocks(id: String, mocks: Set<String>): Unit = TODO("test data")

    /** Pins language [languageCode] for app [appId] (null or "" = every app that has it); null code unpins. */
    fun setScenarioLanguage(id: String, languageCode: String?, appId: String?): Unit = TODO("test data")

    fun setChainLanguage(id: String, languageCode: String?, appId: String?): Unit = TODO("test data")
}

/** The run settings bound to one scenario or chain [id]. */
data class RunBinding(
    val id: String,
    val deviceConfigProfileId: String? = null,
    val activeMocks: Set<String> = emptySet(),
    val languageCode: String? = null,
    val languageAppId: String? = null,
)
