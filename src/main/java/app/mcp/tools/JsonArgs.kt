/*
 * Reads typed values out of a JSON object of tool arguments. The scalar readers give null when the
 * key is absent or its value is not a primitive of the wanted kind. The list readers give a Result
 * instead: an absent key is success(null), while a present value of the wrong shape is a failure
 * whose message names the key. Each reader is reachable three ways: as a top-level function,
 * through the JsonArgs object, or as a JsonObject extension.
 */
package app.mcp.tools

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.longOrNull

/**
 * A JSON null gives null, but a number is returned as its text, so 5 reads as "5".
 */
internal fun getString(obj: JsonObject, key: String): String? =
    (obj[key] as? JsonPrimitive)?.contentOrNull

/**
 * The primitive's content is parsed, so both 12 and the string "12" read as 12; 1.5 reads as null.
 */
internal fun getLong(obj: JsonObject, key: String): Long? =
    (obj[key] as? JsonPrimitive)?.longOrNull

internal fun getBoolean(obj: JsonObject, key: String): Boolean? =
    (obj[key] as? JsonPrimitive)?.booleanOrNull

/**
 * Extracts a `List<String>` for [key], or null when the key is absent; a failure
 * when the key is present but isn't an array of strings.
 */
internal fun getStrings(obj: JsonObject, key: String): Result<List<String>?> =
    obj[key]?.let { parseStrings(it, key) } ?: Result.success(null)

/** Like [getStrings], but treats an absent key as an empty list. */
internal fun getStringsOrEmpty(obj: JsonObject, key: String): Result<List<String>> =
    getStrings(obj, key).map { it.orEmpty() }

/** Like [getStrings], but for arrays of JSON objects. */
internal fun getObjects(obj: JsonObject, key: String): Result<List<JsonObject>?> =
    obj[key]?.let { parseArray<JsonObject>(it, key, "objects") { el -> el as? JsonObject } } ?: Result.success(null)

/**
 * Only string primitives count, so ["a", 1] fails and does not turn 1 into "1".
 */
internal fun parseStrings(element: JsonElement, key: String): Result<List<String>> =
    parseArray(element, key, "strings") { (it as? JsonPrimitive)?.takeIf { p -> p.isString }?.content }

private fun <T : Any> parseArray(
    element: JsonElement,
    key: String,
    kind: String,
    transform: (JsonElement) -> T?,
): Result<List<T>> {
    val values = (element as? JsonArray)?.map(transform)
    // One bad element fails the whole array, and so does a value that is no array at all, such as
    // a JSON null.
    return if (values == null || values.contains(null)) {
        Result.failure(IllegalArgumentException("`$key` must be an array of $kind."))
    } else {
        // Nulls were ruled out above, so this only narrows the element type.
        Result.success(values.filterNotNull())
    }
}

/** The readers above, and the typed [JsonResults] readers, called on one object. */
object JsonArgs {
    /**
     * The full package name is needed because an unqualified call here would resolve to this
     * member and call itself.
     */
    fun getString(obj: JsonObject, key: String): String? = app.mcp.tools.getString(obj, key)

    fun getLong(obj: JsonObject, key: String): Long? = app.mcp.tools.getLong(obj, key)

    fun getBoolean(obj: JsonObject, key: String): Boolean? = app.mcp.tools.getBoolean(obj, key)

    fun getStrings(obj: JsonObject, key: String): Result<List<String>?> = app.mcp.tools.getStrings(obj, key)

    fun getStringsOrEmpty(obj: JsonObject, key: String): Result<List<String>> =
        app.mcp.tools.getStringsOrEmpty(obj, key)

    fun getObjects(obj: JsonObject, key: String): Result<List<JsonObject>?> = app.mcp.tools.getObjects(obj, key)

    fun parseStrings(element: JsonElement, key: String): Result<List<String>> = app.mcp.tools.parseStrings(element, key)

    fun getStringResult(obj: JsonObject, key: String): Result<String?> = JsonResults.getStringResult(obj, key)

    fun getIntResult(obj: JsonObject, key: String): Result<Int?> = JsonResults.getIntResult(obj, key)

    fun getBooleanResult(obj: JsonObject, key: String): Result<Boolean?> = JsonResults.getBooleanResult(obj, key)
}

/**
 * Without its own JVM name, the extension would compile to the same static signature as the
 * top-level getString in this file.
 */
@JvmName("getStringOf")
internal fun JsonObject.getString(key: String): String? = getString(this, key)

@JvmName("getLongOf")
internal fun JsonObject.getLong(key: String): Long? = getLong(this, key)

@JvmName("getBooleanOf")
internal fun JsonObject.getBoolean(key: String): Boolean? = getBoolean(this, key)

@JvmName("getStringsOf")
internal fun JsonObject.getStrings(key: String): Result<List<String>?> = getStrings(this, key)

@JvmName("getStringsOrEmptyOf")
internal fun JsonObject.getStringsOrEmpty(key: String): Result<List<String>> = getStringsOrEmpty(this, key)

@JvmName("getObjectsOf")
internal fun JsonObject.getObjects(key: String): Result<List<JsonObject>?> = getObjects(this, key)

/** Like [getStrings], but an absent key fails too. */
internal fun JsonObject.getStringList(key: String): Result<List<String>> =
    getStrings(this, key).mapCatching { it ?: throw IllegalArgumentException("`$key` is required.") }

/** Reads optional arguments whose input may be missing altogether. */
object OptionalArgs {
    /**
     * A null object yields null without reading any key.
     */
    fun optionalString(obj: JsonObject?, key: String): String? = obj?.let { getString(it, key) }
}
