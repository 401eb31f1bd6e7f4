package app.mcp.tools

import kotlinx.serialization.json.JsonObject

/** Tidies a run report before it is sent. */
object ReportCleanup {
    fun clean(report: JsonObject): JsonObject = TODO("runs")
}
