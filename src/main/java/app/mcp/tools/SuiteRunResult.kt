package app.mcp.tools

import kotlinx.serialization.json.JsonObject

/** A run's outcome: the JSON resource snapshot plus the earliest failing item's
 * report dir and screenshot. */
data class SuiteRunResult(
    val summary: JsonObject,
    val failureReportDir: String?,
    val failureScreenshot: String?,
)
