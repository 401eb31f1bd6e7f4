package ge.devtool.app.storage

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject

/**
 * This computer's settings: `settings.json` in [AppHome], a flat JSON object. A system property of
 * the same name, prefixed `devtool.`, overrides a value (for tries and tests).
 */
object Settings {
    fun string(key: String): String? =
        System.getProperty("devtool.$key") ?: (read()[key] as? JsonPrimitive)?.contentOrNull

    @Synchronized
    fun put(key: String, value: String) {
        val updated = JsonObject(read() + (key to JsonPrimitive(value)))
        AppHome.file("settings.json").writeText(Json.encodeToString(JsonObject.serializer(), updated))
    }

    private fun read(): JsonObject {
        val file = AppHome.file("settings.json")
        if (!file.isFile) return JsonObject(emptyMap())
        return runCatching { Json.parseToJsonElement(file.readText()).jsonObject }.getOrElse { JsonObject(emptyMap()) }
    }
}
