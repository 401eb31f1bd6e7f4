/*
 * Handles the `suite` tool, which creates, renames, retags or deletes suites held in app.suites.
 * Each action first looks up the named suite with RunCounter.findSuite, then branches on `action`.
 * Create and update validate tags through parseTags and store the result through saveSuite.
 * saveSuite writes with tryPut, logs the change and counts how many scenarios and chains the suite
 * now selects. Delete removes the suite directly and logs it.
 */
package app.mcp.tools

import ge.devtool.app.plugin.api.mcp.McpTool
import ge.devtool.app.plugin.api.mcp.McpToolResult
import ge.devtool.app.plugin.api.mcp.McpToolTier
import ge.devtool.app.storage.AuditLog

import kotlinx.serialization.json.JsonObject

/**
 * `suite` — define or delete a named test suite: tags, and the scenarios and chains
 * they pull into runs by carrying any of them. Tag scenarios to them with `set_tags`.
 */
object SuiteTool {
    fun buildTool(app: AppState): McpTool = FlowMcpTools.newTool(
        name = "suite",
        description =
            "Create, update or delete a suite. A suite is a name and tags: it runs every " +
                "scenario and chain tagged with any of them (tag them with set_tags), so new " +
                "ones join by being tagged. `action` \"create\" takes `name` and `tags`; " +
                "\"update\" replaces `tags` and/or renames to `newName`; " +
                "\"delete\" removes the suite (scenarios and chains keep their tags). Tags are UPPERCASE " +
                "without `#`; reuse the project's tags (project_tags). get_project_structure " +
                "lists the suites; CI runs one with `devscenario run --suite NAME`.",
        schema =
            """{"type":"object","properties":{"action":{"type":"string","enum":["create","update","delete"]},"name":{"type":"string","minLength":1},"newName":{"type":"string"},"tags":{"type":"array","items":{"type":"string"}}},"required":["action","name"],"additionalProperties":false}""",
        tier = McpToolTier.CONTROL,
    ) { args ->
        val name = args.getString("name")?.trim()?.takeIf { it.isNotEmpty() }
            ?: return@newTool McpToolResult.error("`name` is required")
        // The lookup is given a project that holds only the current suites. After this, messages
        // and the removal use existing.name rather than the name as typed.
        val existing = RunCounter.findSuite(RegressionProject(suites = app.suites.list.value), name)
        when (args.getString("action")) {
            "create" -> {
                // Create refuses to overwrite; the caller must use update to change a suite that
                // already exists.
                if (existing != null) return@newTool McpToolResult.error("A suite named '${existing.name}' exists; use update.")
                // With `tags` absent, parseTags yields null, and orEmpty turns that into an empty
                // list, so the new suite selects nothing until it is given tags.
                parseTags(args).getOrElse { return@newTool McpToolResult.error(it.message.orEmpty()) }
                    .orEmpty()
                    .let { return@newTool saveSuite(app, Suite(name = name, tags = it), oldName = null, verb = "create") }
            }
            "update" -> {
                // Update falls back to the existing tags only when `tags` is absent. An explicit
                // [] still clears them.
                if (existing == null) return@newTool McpToolResult.error("No suite '$name'.")
                (parseTags(args).getOrElse { return@newTool McpToolResult.error(it.message.orEmpty()) } ?: existing.tags)
                    .let { tags ->
                        val nextName = args.getString("newName")?.trim()?.takeIf { it.isNotEmpty() } ?: existing.name
                        // Passing the existing name as oldName lets tryPut store the new suite in
                        // that suite's place, even when the name changes.
                        return@newTool saveSuite(app, Suite(name = nextName, tags = tags), oldName = existing.name, verb = "update")
                    }
            }
            "delete" -> {
                if (existing == null) return@newTool McpToolResult.error("No suite '$name'.")
                // Scenarios and chains are not touched, so their tags remain and can be picked up
                // again by another suite.
                app.suites.remove(existing.name)
                AuditLog.log("MCP", "suite", details = "delete ${existing.name}")
                return@newTool McpToolResult.text("Deleted suite '${existing.name}'. Scenarios and chains keep their tags.")
            }
            else -> return@newTool McpToolResult.error("`action` is create, update or delete.")
        }
    }

    /** The `tags` argument — `null` when absent, else the normalized list; fails on an invalid tag. */
    private fun parseTags(args: JsonObject): Result<List<String>?> {
        // Returns null rather than an empty list when `tags` is absent, so update can tell "keep
        // the current tags" apart from "clear them".
        if (args["tags"] == null) return Result.success(null)
        val raw = args.getStringList("tags").getOrElse { return Result.failure(it) }
        val invalid = raw.filter { TagFilter.normalize(it) == null }
        if (invalid.isNotEmpty()) {
            // All invalid entries are listed together, and the callers stop on this failure before
            // saving anything.
            return Result.failure(IllegalArgumentException("Not a tag: ${invalid.joinToString { "'$it'" }}."))
        }
        // The fold feeds raw tags through TagFilter.append in order, the same way set_tags builds
        // its list.
        return Result.success(raw.fold(emptyList<String>()) { acc, tag -> TagFilter.append(acc, tag) })
    }

    private fun saveSuite(app: AppState, suite: Suite, oldName: String?, verb: String): McpToolResult {
        // When tryPut returns false, nothing is logged and no run count is made.
        if (!app.suites.tryPut(suite, oldName)) {
            return McpToolResult.error("'${suite.name}' is blank or another suite's name.")
        }
        AuditLog.log("MCP", "suite", details = "$verb ${suite.name} tags=${suite.tags.joinToString(",")}")
        // The count uses the current scenarios and chains at save time, so it reflects tags as
        // they stand now. Only its size is used.
        val runs = RunCounter.runsFor(
            suite,
            RegressionProject(scenarios = app.project.scenarios.value, chains = app.project.chains.value),
        ).size
        // For example, tags SMOKE with one match gives "Saved suite 'X' (#SMOKE): it runs 1
        // scenario or chain now."; zero tags gives the "runs nothing yet" reply no matter what the
        // count is.
        return McpToolResult.text(
            if (suite.tags.isEmpty()) "Saved suite '${suite.name}' with no tags: it runs nothing yet."
            else "Saved suite '${suite.name}' (${suite.tags.joinToString(" ") { it.tag() }}): it runs " +
                "${if (runs == 1) "1 scenario or chain" else "$runs scenarios and chains"} now.",
        )
    }

    private fun String.tag(): String = "#$this"
}
