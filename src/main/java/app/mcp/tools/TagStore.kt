package app.mcp.tools

import kotlinx.coroutines.flow.StateFlow

/** The project's tag list (descriptions, locks), kept in the project folder. */
class TagStore(private val state: AppState) {
    val tags: StateFlow<List<Tag>> get() = TODO("project store")

    /**
     * Saves [tags] as the list; each of [removedTags] is also taken off every scenario, chain and
     * suite.
     */
    fun save(tags: List<Tag>, removedTags: Set<String> = emptySet()): Unit = TODO("project store")
}

/** A tag in the project's tag list; a [locked] tag stays listed when nothing carries it. */
data class Tag(val name: String, val description: String = "", val locked: Boolean = false)
