package app.mcp.tools

import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** The design tour: visits every feature in the background and writes a bundle folder of screenshots and element files. */
object TourRunner {
    /** Progress of the last tour; [bundle] is null until one starts. */
    data class State(
        val bundle: File? = null,
        val running: Boolean = false,
        val phase: String? = null,
        val stopReason: String? = null,
        val done: Int = 0,
        val total: Int = 0,
        val captured: Int = 0,
        val skipped: Int = 0,
    )

    val state: StateFlow<State> = MutableStateFlow(State())

    /** Starts a tour of [only] (all when empty) in [themes], showing the names in [use]: an error text, or null once begun. */
    fun start(themes: List<String>, only: Set<String>, reason: String, use: Map<String, String>): String? =
        TODO("desktop UI")
}
