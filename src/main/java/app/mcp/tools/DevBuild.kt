package app.mcp.tools

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

/**
 * Whether this is a dev build, where ui_simulate, ui_plan, ui_gates and ui_preset may pretend
 * licence plans and remote gates. Always false: a licence check stays in force, and nothing
 * (start, setting, date) makes this program a dev build.
 */
fun isDevBuild(): Boolean = false

/** Screens ui_simulate shows over the window with sample data (dev build only). */
object SimulatedScreens {
    data class Screen(val id: String, val label: String)

    fun isDevBuild(): Boolean = app.mcp.tools.isDevBuild()

    /** The screens that can be shown: this program has none, as it is no dev build. */
    fun all(): List<Screen> = emptyList()

    /** Shows screen [state] ("off" ends it): a problem text, or null. */
    fun activate(state: String): String? =
        if (state == "off" || all().any { it.id == state }) null else "No simulated screen $state."
}

/** A licence plan ui_plan can pretend. */
data class Plan(val name: String, val displayName: String) {
    companion object {
        /** The plans that can be pretended: none, as this program is no dev build. */
        fun all(): List<Plan> = emptyList()
    }
}

/** The plan pretended in place of the licence's (dev build only). */
object PlanOverrides {
    private val plan = MutableStateFlow<Plan?>(null)

    /** The pretended plan, or null for the real licence. */
    val current: StateFlow<Plan?> = plan

    fun isDevBuild(): Boolean = app.mcp.tools.isDevBuild()

    /** Pretends [chosen]; null goes back to the real licence. */
    fun use(chosen: Plan?) {
        plan.value = chosen
    }
}

/** Pretended remote gates (dev build only); the window reacts through its real gates. */
data class GateState(
    val killSwitch: Boolean = false,
    val updateRequired: Boolean = false,
    val updateSuggested: Boolean = false,
    val pluginsOff: Set<String> = emptySet(),
    val graceDays: Int? = null,
)

/** The current pretended [GateState] (dev build only). */
object GateOverrides {
    private val mutableState = MutableStateFlow(GateState())

    val state: StateFlow<GateState> = mutableState

    fun isDevBuild(): Boolean = app.mcp.tools.isDevBuild()

    fun update(transform: (GateState) -> GateState) = mutableState.update(transform)
}

/** The plugins the program knows: it loads none. */
object PluginCatalog {
    data class Plugin(val id: String)

    val state: StateFlow<List<Plugin>> = MutableStateFlow(emptyList())
}

/** The managed policy (managed-policy.json): this program reads none, so a reload has nothing to re-read. */
object ManagedPolicy {
    fun reload() = Unit
}

/** Whole test situations ui_preset sets at once: plan, gates, update clock, managed policy (dev build only). */
object PresetCatalog {
    data class Preset(val name: String)

    /** The presets: none, as this program is no dev build. */
    fun all(): List<Preset> = emptyList()

    /** Whether [name] is a preset or "reset". */
    fun contains(name: String): Boolean = name == "reset" || all().any { it.name == name }

    /** Applies preset [name]: an error text, or null. "reset" goes back to the real licence and gates. */
    fun applyPreset(name: String): String? {
        if (!contains(name)) return "No preset $name."
        PlanOverrides.use(null)
        GateOverrides.update { GateState() }
        return null
    }
}
