package app.mcp.tools

import kotlinx.coroutines.flow.StateFlow

/** The project's suites, kept in the project folder. Also reached as `suites` and `suitePlan`. */
class SuiteStore(private val state: AppState) {
    val suites: StateFlow<List<Suite>> get() = TODO("project store")

    /** Another name for [suites]. */
    val list: StateFlow<List<Suite>> get() = suites

    /**
     * Saves [suite], replacing suite [oldName] (null: a new one); false when the name is blank or
     * another suite's.
     */
    fun tryPut(suite: Suite, oldName: String?): Boolean = TODO("project store")

    /** Deletes suite [name]. */
    fun remove(name: String): Unit = TODO("project store")
}

/** A named suite: it runs every scenario and chain carrying any of its [tags]. */
data class Suite(val name: String, val tags: List<String> = emptyList())
