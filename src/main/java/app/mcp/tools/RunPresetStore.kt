package app.mcp.tools

import ge.devtool.app.storage.AppHome
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer

/**
 * The run presets: shared ones in the project's run-presets.json, the others on this computer
 * (run-presets.json under `devtool.home`, by project folder). Also reached as `presetStore` and
 * `presetLists`.
 */
class RunPresetStore(private val state: AppState) {
    private val sharedFile = File(state.requireProjectDir(), "run-presets.json")
    private val projectKey = state.requireProjectDir().canonicalPath
    private val listSerializer = ListSerializer(RunPreset.serializer())
    private val localSerializer = MapSerializer(String.serializer(), listSerializer)
    private val all = MutableStateFlow(
        ProjectJson.read(sharedFile, listSerializer).orEmpty().map { it.copy(shared = true) } +
            readLocal()[projectKey].orEmpty().map { it.copy(shared = false) },
    )

    /** Every preset, shared and local. */
    val presets: StateFlow<List<RunPreset>> get() = all

    /** Saves [preset], replacing the one with its name (ignoring case). */
    @Synchronized
    fun save(preset: RunPreset) {
        val at = all.value.indexOfFirst { it.name.equals(preset.name, ignoreCase = true) }
        write(if (at < 0) all.value + preset else all.value.toMutableList().apply { set(at, preset) })
    }

    /** Renames preset [oldName] to [newName]; false when the name is blank or taken. */
    @Synchronized
    fun rename(oldName: String, newName: String): Boolean {
        val name = newName.trim()
        val taken = all.value.any { !it.name.equals(oldName, true) && it.name.equals(name, true) }
        if (name.isEmpty() || taken || all.value.none { it.name.equals(oldName, true) }) return false
        write(all.value.map { if (it.name.equals(oldName, true)) it.copy(name = name) else it })
        return true
    }

    /** Deletes preset [name]. */
    @Synchronized
    fun delete(name: String): Unit = write(all.value.filterNot { it.name.equals(name, ignoreCase = true) })

    private fun readLocal(): Map<String, List<RunPreset>> = ProjectJson.read(AppHome.file(LOCAL), localSerializer).orEmpty()

    /** Keeps [presets]: the shared ones in the project, the others under this project's folder on this computer. */
    private fun write(presets: List<RunPreset>) {
        all.value = presets
        val (shared, local) = presets.partition { it.shared }
        if (shared.isNotEmpty() || sharedFile.exists()) ProjectJson.write(sharedFile, listSerializer, shared)
        val others = readLocal() - projectKey
        ProjectJson.write(AppHome.file(LOCAL), localSerializer, if (local.isEmpty()) others else others + (projectKey to local))
    }

    private companion object {
        const val LOCAL = "run-presets.json"
    }
}
