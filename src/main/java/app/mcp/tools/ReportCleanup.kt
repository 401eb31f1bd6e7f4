package app.mcp.tools

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** Tidies a run report before it is sent. */
object ReportCleanup {
    /** [report] without null, blank or empty fields. */
    fun clean(report: JsonObject): JsonObject = JsonObject(report.filterValues { value ->
        when (value) {
            is JsonNull -> false
            is JsonPrimitive -> !(value.isString && value.content.isBlank())
            is JsonArray -> value.isNotEmpty()
            is JsonObject -> value.isNotEmpty()
        }
    })
}
