package app.mcp.tools

import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer

/** The project's suites, kept in the project folder (suites.json). Also reached as `suites` and `suitePlan`. */
class SuiteStore(private val state: AppState) {
    private val file = File(state.requireProjectDir(), "suites.json")
    private val saved = MutableStateFlow(ProjectJson.read(file, ListSerializer(Suite.serializer())).orEmpty())

    val suites: StateFlow<List<Suite>> get() = saved

    /** Another name for [suites]. */
    val list: StateFlow<List<Suite>> get() = suites

    /**
     * Saves [suite], replacing suite [oldName] (null: a new one); false when the name is blank or
     * another suite's.
     */
    @Synchronized
    fun tryPut(suite: Suite, oldName: String?): Boolean {
        val others = saved.value.filterNot { oldName != null && NameMatcher.matches(it.name, oldName) }
        if (suite.name.isBlank() || others.any { NameMatcher.matches(it.name, suite.name) }) return false
        val at = saved.value.indexOfFirst { oldName != null && NameMatcher.matches(it.name, oldName) }
        write(if (at < 0) saved.value + suite else saved.value.toMutableList().apply { set(at, suite) })
        return true
    }

    /** Deletes suite [name]. */
    @Synchronized
    fun remove(name: String): Unit = write(saved.value.filterNot { NameMatcher.matches(it.name, name) })

    /** Takes each of [tags] (stored form) off every suite. */
    @Synchronized
    internal fun stripTags(tags: Set<String>): Unit =
        write(saved.value.map { s -> s.copy(tags = s.tags.filter { TagFilter.normalize(it) !in tags }) })

    private fun write(suites: List<Suite>) {
        saved.value = suites
        ProjectJson.write(file, ListSerializer(Suite.serializer()), suites)
    }
}

/** A named suite: it runs every scenario and chain carrying any of its [tags]. */
@Serializable
data class Suite(val name: String, val tags: List<String> = emptyList())
