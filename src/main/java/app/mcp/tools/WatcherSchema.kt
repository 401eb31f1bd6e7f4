package app.mcp.tools

import app.mcp.tools.WatchResolver.NotWatcher
import app.mcp.tools.WatchResolver.WatchMatch
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject

/**
 * Parses the `watchers` tool argument into [WatcherEntry] values and describes them against the
 * given list of flows.
 */
object WatcherSchema {
    /** The allowed run limits as text, derived from [WatcherEntry.allowedRunLimits]. */
    private val allowedRunLimitsText: String = WatcherEntry.allowedRunLimits().joinToString(",")

    /**
     * The maxRuns enum comes from allowedRunLimits, so the schema offers the same values the
     * parser accepts.
     */
    val SCHEMA: String = """"watchers":{"type":"array","items":{"type":"object","properties":{"unitId":{"type":"string"},"maxRuns":{"type":"integer","enum":[$allowedRunLimitsText]}},"required":["unitId"],"additionalProperties":false}}"""

    /** Parses `watchers` out of [obj]. A missing argument returns `Result.success(null)` rather
     * than an empty list. */
    fun parseWatchers(obj: JsonObject, flows: List<FileEntry>): Result<List<WatcherEntry>?> {
        val element = obj["watchers"] ?: return Result.success(null)
        val array = element as? JsonArray ?: return Result.failure(
            IllegalArgumentException("`watchers` must be an array. A watcher is a saved unit whose first step is an if on visible(…) (e.g. `if (visible(id(\"promo_close\"))) { tap(id(\"promo_close\")) }`).")
        )
        // Errors are collected across all entries, so one failure reports every bad entry and not
        // just the first.
        val errors = mutableListOf<String>()
        // Bad entries yield null and are dropped. Any recorded error still fails the whole parse,
        // so a partial list is never returned.
        val result = array.mapIndexedNotNull { index, item ->
            parseWatcherEntry(index, item as? JsonObject, errors)
        }
        // The flows are only checked once every entry parsed.
        if (errors.isEmpty()) {
            // A non-null note from FlowNotesBuilder counts as an error and fails the parse.
            FlowNotesBuilder.build(flows, result.map { it.unitId })?.let { errors.add(it) }
        }
        if (errors.isEmpty()) return Result.success(result)
        return Result.failure(
            IllegalArgumentException("watchers: ${errors.joinToString("; ")}. A watcher is a saved unit whose first step is an if on visible(…) (e.g. `if (visible(id(\"promo_close\"))) { tap(id(\"promo_close\")) }`).")
        )
    }

    private fun parseWatcherEntry(index: Int, obj: JsonObject?, errors: MutableList<String>): WatcherEntry? {
        // A blank unitId, or an item that is not an object, is reported as a missing unitId. Entry
        // numbers are 1-based.
        val unitId = obj?.let { JsonArgs.getString(it, "unitId") }?.takeIf { it.isNotBlank() }
        if (obj == null || unitId == null) {
            errors.add("entry ${index + 1} needs unitId")
            return null
        }
        // An absent maxRuns uses WatcherEntry's default.
        if (obj["maxRuns"] == null) return WatcherEntry(unitId)
        val maxRuns = JsonArgs.getLong(obj, "maxRuns")?.toInt()?.takeIf { it in WatcherEntry.allowedRunLimits() }
        if (maxRuns == null) {
            errors.add("entry ${index + 1}: maxRuns must be one of 1, 3, 5, 10 or 0 (no limit)")
            return null
        }
        return WatcherEntry(unitId, maxRuns)
    }

    /**
     * Unknown flows and flows that are not watchers add nothing. Each note starts with a space, so
     * the result can be appended as is, or is "" when there are none.
     */
    fun extraStepNotes(flows: List<FileEntry>, watchers: List<WatcherEntry>): String = watchers.mapNotNull { watcher ->
        val flow = flows.find { it.id == watcher.unitId } ?: return@mapNotNull null
        val match = WatchResolver.resolve(flow.id, flow.name, flow.path, isSecondConst = true) as? WatchMatch
            ?: return@mapNotNull null
        if (match.extraSteps == 0) null else " Note: watcher '${flow.name}' has ${match.extraSteps} step(s) after its if; a watcher ignores them."
    }.joinToString("")

    /** Describes the change from [before] to [after], or null when [after] is null or equal to
     * [before]. */
    fun describeChange(before: List<WatcherEntry>, after: List<WatcherEntry>?): String? {
        if (after == null || after == before) return null
        // Only the sizes are shown, so an edit that keeps the count reads "watchers 2 → 2".
        return "watchers ${before.size} → ${after.size}"
    }

    /** Renders one watcher as `name (id) watches target` plus its run limit, or reports that its
     * flow is missing or is not a watcher. */
    fun describeWatcher(flows: List<FileEntry>, watcher: WatcherEntry): String {
        val flow = flows.find { it.id == watcher.unitId } ?: return "missing flow ${watcher.unitId}"
        // 0 means no run limit, and 5 adds no text.
        val limit = when (watcher.maxRuns) {
            0 -> ", no run limit"
            5 -> ""
            else -> ", max ${watcher.maxRuns} runs"
        }
        return when (val resolved = WatchResolver.resolve(flow.id, flow.name, flow.path, isSecondConst = true)) {
            is WatchMatch -> "${flow.name} (${flow.id}) watches ${resolved.target}$limit"
            is NotWatcher -> "${flow.name} (${flow.id}) not a watcher: ${resolved.reason}"
        }
    }
}
