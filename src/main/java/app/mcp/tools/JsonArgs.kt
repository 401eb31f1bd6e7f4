package app.mcp.tools

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.longOrNull

/**
 * A number or boolean comes back as its text. JSON null and arrays or objects give null.
 */
internal fun getString(obj: JsonObject, key: String): String? =
    (obj[key] as? JsonPrimitive)?.contentOrNull

/**
 * Fractional or out-of-range numbers give null.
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
 * Only quoted strings pass; numbers or null inside the array fail it. An empty array succeeds.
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
    // A null from transform marks a mismatched element, which is why T excludes null. One bad
    // element fails the whole array.
    return if (values == null || values.contains(null)) {
        Result.failure(IllegalArgumentException("`$key` must be an array of $kind."))
    } else {
        // Nothing is filtered out here; this only narrows the type.
        Result.success(values.filterNotNull())
    }
}
