package app.mcp.tools

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** The strength check in progress, if any: a unit run over and over to see whether it holds. */
class StrengthCheck {
    /** The check in progress, or null when none is. */
    val current: StateFlow<Progress?> = MutableStateFlow(null)

    /** What a check in progress shows: its [label] and [stage]. */
    data class Progress(val label: String, val stage: Stage)

    /** A check's stages: the repeated runs, then the summary of their results. */
    enum class Stage { RUNNING, SUMMARIZING }
}
