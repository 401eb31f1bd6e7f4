/*
 * Builds a JSON object whose "presets" array holds one object per project preset, in the project's
 * order, each filled by putPreset; shared presets also get a CI command built for the whole
 * project's device count.
 */
package app.mcp.tools

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Serialises a project's presets to JSON.
 */
object PresetsJson {
    fun presetsToJson(project: RegressionProject): JsonObject =
        buildJsonObject {
            put("presets", buildJsonArray {
                project.presets.forEach { preset ->
                    add(buildJsonObject {
                        // Passes the project's device count, not the preset's own device list
                        // size.
                        preset.putPreset(this, project.devices.size)
                    })
                }
            })
        }

    private fun RunPreset.putPreset(obj: JsonObjectBuilder, deviceCount: Int) {
        obj.put("name", name)
        obj.put("split", split.name.lowercase())
        obj.put("devices", buildJsonArray {
            devices.forEach { add(it.label()) }
        })
        obj.put("retries", retries)
        obj.put("failFast", failFast)
        obj.put("shared", shared)
        // Non-shared presets omit the ciCommand key entirely rather than writing null.
        if (shared) obj.put("ciCommand", CiCommands.build(name, deviceCount = deviceCount))
    }
}
