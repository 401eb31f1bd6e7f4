package app.mcp.tools

import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer

/** The project's tag list (descriptions, locks), kept in the project folder (tags.json). */
class TagStore(private val state: AppState) {
    private val file = File(state.requireProjectDir(), "tags.json")
    private val list = MutableStateFlow(ProjectJson.read(file, ListSerializer(Tag.serializer())).orEmpty())

    val tags: StateFlow<List<Tag>> get() = list

    /**
     * Saves [tags] as the list; each of [removedTags] is also taken off every scenario, chain and
     * suite.
     */
    fun save(tags: List<Tag>, removedTags: Set<String> = emptySet()) {
        synchronized(this) {
            list.value = tags
            ProjectJson.write(file, ListSerializer(Tag.serializer()), tags)
        }
        val removed = removedTags.mapNotNull(TagFilter::normalize).toSet()
        if (removed.isEmpty()) return
        state.store.stripTags(removed)
        state.store.suiteStore.stripTags(removed)
    }
}

/** A tag in the project's tag list; a [locked] tag stays listed when nothing carries it. */
@Serializable
data class Tag(val name: String, val description: String = "", val locked: Boolean = false)
