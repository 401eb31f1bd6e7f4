package app.mcp.tools

import java.io.File
import java.util.UUID
import kotlinx.coroutines.ExperimentalForInheritanceCoroutinesApi
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.serialization.KSerializer

/**
 * One JSON file of test data (in the project folder, or under `devtool.home` for what stays on
 * this computer), read and written through [ProjectJson]: read on first use, written whole on
 * each change. The [file] is only asked for then, so a store can be built with no project open.
 */
internal class JsonFileState<T>(
    private val serializer: KSerializer<T>,
    private val empty: T,
    private val file: () -> File,
) {
    private val flow by lazy { MutableStateFlow(ProjectJson.read(file(), serializer) ?: empty) }

    /** Applies [change] to the content, writes the file, then publishes the new content. */
    @Synchronized
    fun update(change: (T) -> T) {
        val next = change(flow.value)
        ProjectJson.write(file(), serializer, next)
        flow.value = next
    }

    /** A live view of one part of the content, read through [transform]. */
    @OptIn(ExperimentalForInheritanceCoroutinesApi::class)
    fun <R> view(transform: (T) -> R): StateFlow<R> = object : StateFlow<R> {
        override val value: R get() = transform(flow.value)
        override val replayCache: List<R> get() = listOf(value)
        override suspend fun collect(collector: FlowCollector<R>): Nothing {
            flow.map(transform).distinctUntilChanged().collect(collector)
            awaitCancellation()
        }
    }

    companion object {
        /** A new short id for a profile or an app. */
        fun newId(): String = UUID.randomUUID().toString().take(8)
    }
}

/** This list with [item] in place of the element [match] finds, or with [item] added at the end. */
internal fun <E> List<E>.replacing(item: E, match: (E) -> Boolean): List<E> =
    if (any(match)) map { if (match(it)) item else it } else this + item
