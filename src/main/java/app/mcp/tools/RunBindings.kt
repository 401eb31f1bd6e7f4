package app.mcp.tools

import java.io.File
import kotlinx.coroutines.flow.StateFlow
import kotlinx.serialization.Serializable

/**
 * What each scenario and chain always runs with, whatever is active: a device-config profile,
 * the active network mocks and the starting translation language. Kept in `run-bindings.json`.
 */
class RunBindings(private val appState: AppState) {

    private val file = JsonFileState(Bindings.serializer(), Bindings()) { File(appState.requireProjectDir(), "run-bindings.json") }

    /** One binding per scenario of the project. */
    val scenarios: StateFlow<List<RunBinding>> = file.view { data ->
        appState.store.scenarios.value.map { scenario -> data.scenarios.firstOrNull { it.id == scenario.id } ?: RunBinding(scenario.id) }
    }

    /** One binding per chain of the project. */
    val chains: StateFlow<List<RunBinding>> = file.view { data ->
        appState.store.chains.value.map { chain -> data.chains.firstOrNull { it.id == chain.id } ?: RunBinding(chain.id) }
    }

    /** Pins device-config profile [profileId]; null unpins. */
    fun setScenarioProfile(id: String, profileId: String?): Unit = change(true, id) { it.copy(deviceConfigProfileId = profileId) }

    fun setChainProfile(id: String, profileId: String?): Unit = change(false, id) { it.copy(deviceConfigProfileId = profileId) }

    /** Sets the active mocks (see MockSelection). */
    fun setScenarioMocks(id: String, mocks: Set<String>): Unit = change(true, id) { it.copy(activeMocks = mocks) }

    fun setChainMocks(id: String, mocks: Set<String>): Unit = change(false, id) { it.copy(activeMocks = mocks) }

    /** Pins language [languageCode] for app [appId] (null or "" = every app that has it); null code unpins. */
    fun setScenarioLanguage(id: String, languageCode: String?, appId: String?): Unit = change(true, id) { it.withLanguage(languageCode, appId) }

    fun setChainLanguage(id: String, languageCode: String?, appId: String?): Unit = change(false, id) { it.withLanguage(languageCode, appId) }

    private fun RunBinding.withLanguage(code: String?, appId: String?) =
        copy(languageCode = code, languageAppId = appId?.takeIf { code != null && it.isNotEmpty() })

    /** Edits the stored binding of scenario (or chain) [id]; one left with nothing bound is dropped. */
    private fun change(scenario: Boolean, id: String, edit: (RunBinding) -> RunBinding) = file.update { data ->
        val list = if (scenario) data.scenarios else data.chains
        val next = edit(list.firstOrNull { it.id == id } ?: RunBinding(id))
        val kept = list.filter { it.id != id } + listOfNotNull(next.takeIf { it != RunBinding(id) })
        if (scenario) data.copy(scenarios = kept) else data.copy(chains = kept)
    }
}

/** The run settings bound to one scenario or chain [id]. */
@Serializable
data class RunBinding(
    val id: String,
    val deviceConfigProfileId: String? = null,
    val activeMocks: Set<String> = emptySet(),
    val languageCode: String? = null,
    val languageAppId: String? = null,
)

/** The content of `run-bindings.json`: the bindings that pin something. */
@Serializable
private data class Bindings(val scenarios: List<RunBinding> = emptyList(), val chains: List<RunBinding> = emptyList())
