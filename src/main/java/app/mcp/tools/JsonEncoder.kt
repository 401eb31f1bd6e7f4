package app.mcp.tools

import ge.devtool.app.e2e.engine.LintFinding
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

/** Text forms of lint output for tool replies. */
object JsonEncoder {
    /** One flow lint finding as JSON; the text contains "[<code>]". */
    fun encode(finding: LintFinding): String = Json.encodeToString(
        JsonObject.serializer(),
        buildJsonObject {
            put("line", finding.line)
            put("warning", "[${finding.code}] ${finding.message}")
        },
    )

    /** A scenario review as JSON, or "" when it has nothing to report. */
    fun encode(report: LintReport): String = if (report.findings.isEmpty()) "" else FlowMcpTools.json.encodeToString(
        JsonObject.serializer(),
        buildJsonObject { putJsonArray("review") { report.findings.forEach { add(it) } } },
    )
}
