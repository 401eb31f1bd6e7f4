package app.mcp.tools

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/** The next-step hints of a unit run report. */
object RunHints {
    /** One hint's text; null when none applies. */
    data class Hint(val text: String?)

    /** The hint for a unit run: [ReportFormatter.withHint]'s, from its error and output. */
    fun forUnit(status: RunRecord): String? {
        val probe = buildJsonObject {
            status.error?.let { put("error", it) }
            put("output", JsonArray(status.output.map(::JsonPrimitive)))
        }
        return ReportFormatter.withHint(probe)["hint"]?.jsonPrimitive?.contentOrNull
    }

    /** [report] with a `hint` of the hints that apply (joined), or unchanged when none does. */
    fun attach(report: JsonObject, hints: List<Hint>): JsonObject {
        val texts = hints.mapNotNull { it.text }
        if (texts.isEmpty()) return report
        return JsonObject(report + ("hint" to JsonPrimitive(texts.joinToString(" "))))
    }
}
