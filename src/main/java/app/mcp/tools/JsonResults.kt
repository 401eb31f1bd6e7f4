package app.mcp.tools

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull

/**
 * Typed reads of a JSON argument as a [Result]. An absent key gives `success(null)`, a well-typed
 * value gives `success(value)`, and a value of the wrong kind gives a failure, so the three cases
 * stay distinguishable.
 */
object JsonResults {
    /**
     * Objects and arrays fail here, so the typed readers below only ever see primitives. JSON null
     * is a primitive and passes.
     */
    fun getElementResult(obj: JsonObject, key: String): Result<JsonElement?> {
        val element = obj[key] ?: return Result.success(null)
        if (element !is JsonPrimitive) {
            return Result.failure(IllegalArgumentException("$key must be a plain value, not an object or list."))
        }
        return Result.success(element)
    }

    fun getStringResult(obj: JsonObject, key: String): Result<String?> {
        // Any primitive reads as text, so the number 5 gives "5". A JSON null gives success(null),
        // the same as an absent key.
        return getElementResult(obj, key).map { (it as? JsonPrimitive)?.contentOrNull }
    }

    fun getIntResult(obj: JsonObject, key: String): Result<Int?> {
        // mapCatching turns the throw below into a failure instead of letting it escape.
        return getElementResult(obj, key).mapCatching { element ->
            val primitive = element as? JsonPrimitive ?: return@mapCatching null
            primitive.intOrNull ?: throw IllegalArgumentException("$key must be a whole number.")
        }
    }

    fun getBooleanResult(obj: JsonObject, key: String): Result<Boolean?> {
        return getElementResult(obj, key).mapCatching { element ->
            val primitive = element as? JsonPrimitive ?: return@mapCatching null
            primitive.booleanOrNull ?: throw IllegalArgumentException("$key must be true or false.")
        }
    }
}
