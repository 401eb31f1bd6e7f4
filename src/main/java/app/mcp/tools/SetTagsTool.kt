/*
 * Handles the `set_tags` tool call, which replaces the whole tag list of exactly one scenario or
 * one chain. Arguments are checked first: the id pair, then the tags list, then each tag through
 * TagFilter.normalize. Only then is the target looked up in app.project and updated. The update is
 * written to the AuditLog, and the reply shows the tags before and after.
 */
package app.mcp.tools

import ge.devtool.app.plugin.api.mcp.McpTool
import ge.devtool.app.plugin.api.mcp.McpToolResult
import ge.devtool.app.plugin.api.mcp.McpToolTier
import ge.devtool.app.storage.AuditLog

/**
 * `set_tags` — set the tags of one scenario or chain. Tags are the handle suites
 * run on: a suite owns a name and tags, and what it runs follows by carrying one of
 * its tags.
 */
object SetTagsTool {
    fun buildTool(app: AppState): McpTool = FlowMcpTools.newTool(
        name = "set_tags",
        description =
            "Set a scenario's or chain's tags (pass exactly one of scenarioId or chainId): " +
                "the complete new list ([] removes all). A suite runs every scenario and " +
                "chain tagged with any of its tags, so tagging is how one joins a suite " +
                "(`SMOKE`, `PAYMENTS`). Tags are stored UPPERCASE without `#`, spaces become " +
                "dashes. When nothing carries a tag any more it leaves the project's tag " +
                "list, unless it's locked there. get_project_structure shows " +
                "each scenario's and chain's tags and the project's tag list (descriptions, locks); reuse " +
                "those rather than near-duplicates.",
        schema =
            """{"type":"object","properties":{"scenarioId":{"type":"string"},"chainId":{"type":"string"},"tags":{"type":"array","items":{"type":"string"}}},"required":["tags"],"additionalProperties":false}""",
        tier = McpToolTier.CONTROL,
    ) { args ->
        val scenarioId = args.getString("scenarioId")
        val chainId = args.getString("chainId")
        // The two null tests must differ, so exactly one id is given; passing both ids or neither
        // fails here before anything is read.
        if ((scenarioId == null) == (chainId == null)) {
            return@newTool McpToolResult.error("Pass exactly one of scenarioId or chainId.")
        }
        val raw = args.getStringList("tags")
            .getOrElse { return@newTool McpToolResult.error(it.message.orEmpty()) }
        // Every tag is checked before any write, so one bad entry rejects the whole call and
        // leaves the stored tags as they were.
        val invalid = raw.filter { TagFilter.normalize(it) == null }
        if (invalid.isNotEmpty()) {
            return@newTool McpToolResult.error("Not a tag: ${invalid.joinToString { "'$it'" }}.")
        }
        // Builds the stored list by feeding each raw tag in order through TagFilter.append,
        // starting from an empty list.
        val tags = raw.fold(emptyList<String>()) { acc, tag -> TagFilter.append(acc, tag) }

        // The second part of the pair comes from the scenario or chain found before the set call,
        // and the reply reports it as the previous tags.
        val (who, old) = if (scenarioId != null) {
            val scenario = app.project.scenarios.value.firstOrNull { it.id == scenarioId }
                ?: return@newTool McpToolResult.error("No scenario '$scenarioId'.")
            app.project.setScenarioTags(scenario.id, tags)
            "scenario '${scenario.name}'" to scenario.tags
        } else {
            val chain = app.project.chains.value.firstOrNull { it.id == chainId }
                ?: return@newTool McpToolResult.error("No chain '$chainId'.")
            app.project.setChainTags(chain.id, tags)
            "chain '${chain.name}'" to chain.tags
        }
        // Logged only after a successful update; the details name whichever id was given.
        AuditLog.log("MCP", "set_tags", details = "${if (scenarioId != null) "scenarioId=$scenarioId" else "chainId=$chainId"} tags=${tags.joinToString(",")}")
        // For example, going from nothing to SMOKE and PAYMENTS reads "none → #SMOKE #PAYMENTS".
        return@newTool McpToolResult.text("Tags of $who: ${old.describe()} → ${tags.describe()}.")
    }

    /**
     * An empty list reads "none"; otherwise each tag gets a `#` and they are joined with spaces.
     */
    private fun List<String>.describe(): String =
        if (isEmpty()) "none" else joinToString(" ") { "#$it" }
}
