package app.mcp.tools

import kotlinx.coroutines.flow.StateFlow

/**
 * The run presets: shared ones in the project's run-presets.json, the others on this computer.
 * Also reached as `presetStore` and `presetLists`.
 */
class RunPresetStore(private val state: AppState) {
    /** Every preset, shared and local. */
    val presets: StateFlow<List<RunPreset>> get() = TODO("run presets")

    /** Saves [preset], replacing the one with its name (ignoring case). */
    fun save(preset: RunPreset): Unit = TODO("run presets")

    /** Renames preset [oldName] to [newName]; false when the name is blank or taken. */
    fun rename(oldName: String, newName: String): Boolean = TODO("run presets")

    /** Deletes preset [name]. */
    fun delete(name: String): Unit = TODO("run presets")
}
