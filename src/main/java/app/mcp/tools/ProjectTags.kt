/*
 * Handles the project_tags tool call: it normalizes the requested tag, looks it up in the tag
 * store's current list, and branches on `action`. Create and update build a new list and pass it
 * to `save`, which persists it and writes an audit entry. Delete goes through `deleteTag`, which
 * asks the store to strip the tag everywhere. `countUsage` scans scenarios, chains and suites, so
 * a tag that is carried somewhere but missing from the list can still be updated or deleted.
 */
package app.mcp.tools

import ge.devtool.app.plugin.api.mcp.McpTool
import ge.devtool.app.plugin.api.mcp.McpToolResult
import ge.devtool.app.plugin.api.mcp.McpToolTier
import ge.devtool.app.storage.AuditLog

/** The project_tags tool: create, update, or delete one tag in the project's tag list.
 *  Deleting takes the tag off every scenario, chain and suite; a locked tag is refused
 *  until it is unlocked. */
internal object ProjectTags {
    fun tool(appState: AppState) = FlowMcpTools.newTool(
        "project_tags",
        "Manage the project's tag list (what suites run by; assign tags to a scenario or chain with " +
            "set_tags). `action`: \"create\" a tag with an optional `description` and `locked`; \"update\" " +
            "its `description` and/or `locked`; \"delete\" it from the list and from every scenario, " +
            "chain and suite (a locked tag must be unlocked first). A lock keeps a tag listed when " +
            "nothing carries it; an unlocked tag leaves the list when the last scenario, chain or suite " +
            "drops it. Tags are UPPERCASE without `#`. get_project_structure shows the list.",
        """{"type":"object","properties":{"action":{"type":"string","enum":["create","update","delete"]},"tag":{"type":"string","minLength":1},"description":{"type":"string"},"locked":{"type":"boolean"}},"required":["action","tag"],"additionalProperties":false}""",
        McpToolTier.CONTROL,
    ) { args ->
        val name = args.getString("tag")?.let(TagFilter::normalize) ?: return@newTool McpToolResult.error("`tag` isn't a tag.")
        // The list is read once, and every branch builds its new list from this snapshot.
        val tags = appState.tagStore.tags.value
        val existing = tags.find { it.name == name }
        // Null when the argument is absent, so update keeps the old description while create turns
        // it into an empty string.
        val description = args.getString("description")?.trim()
        // Null means not given: create treats it as unlocked through `locked == true`, and update
        // keeps the current value.
        val locked = args.getBoolean("locked")
        when (args.getString("action")) {
            "create" -> if (existing != null) McpToolResult.error("#$name is already in the list; use update.")
            else {
                save(appState, tags + Tag(name, description.orEmpty(), locked == true), "create", name)
                McpToolResult.text("Added #$name to the project's tags.")
            }
            "update" -> {
                // A tag missing from the list but carried somewhere gets a fresh unlocked entry
                // with an empty description. For example, if only one suite carries it, the total
                // is 1 and the entry is appended below.
                val current = existing ?: Tag(name, "", false).takeIf { countUsage(appState, name).total > 0 }
                ?: return@newTool McpToolResult.error("No #$name in the project; use create.")
                val updated = current.copy(description = description ?: current.description, locked = locked ?: current.locked)
                // An entry found only through usage is appended; a listed entry is replaced in
                // place, keeping the list order.
                val next = if (existing == null) tags + updated else tags.map { if (it.name == name) updated else it }
                save(appState, next, "update", name)
                McpToolResult.text("Updated #$name: ${if (updated.locked) "locked" else "unlocked"}, \"${updated.description}\".")
            }
            "delete" -> deleteTag(appState, tags, existing, name)
            else -> McpToolResult.error("`action` is create, update or delete.")
        }
    }

    private fun deleteTag(appState: AppState, tags: List<Tag>, tag: Tag?, name: String): McpToolResult {
        // The lock is checked before usage, so a locked tag is refused even when nothing carries
        // it.
        if (tag?.locked == true) return McpToolResult.error("#$name is locked; unlock it first (update with locked=false).")
        val usage = countUsage(appState, name)
        // Deletion proceeds if the tag is listed or carried anywhere; only when both are absent is
        // it an error.
        if (tag == null && usage.total == 0) return McpToolResult.error("No #$name in the project.")
        // The store drops it from the tags list and from every scenario, chain and suite.
        appState.tagStore.save(tags.filterNot { it.name == name }, removedTags = setOf(name))
        AuditLog.log("MCP", "project_tags", null, "delete tag=$name removedFrom=${usage.carrying} suites=${usage.suites}")
        // Usage was counted before the save, so it reflects what was removed. For example,
        // carrying=3 and suites=1 give "; taken off 3 scenarios and chains and 1 suite."
        val taken = listOfNotNull(
            usage.carrying.takeIf { it > 0 }?.let { scenarioLabel(it) },
            usage.suites.takeIf { it > 0 }?.let { if (it == 1) "1 suite" else "$it suites" },
        )
        val suffix = if (taken.isEmpty()) "." else "; taken off ${taken.joinToString(" and ")}."
        return McpToolResult.text("Deleted #$name$suffix")
    }

    /** Persists the edited list and audits the action against the tag. */
    private fun save(appState: AppState, tags: List<Tag>, action: String, name: String) {
        appState.tagStore.save(tags)
        AuditLog.log("MCP", "project_tags", null, "$action tag=$name")
    }

    /** How many scenarios and chains carry the tag, and how many suites. */
    private data class Usage(val carrying: Int, val suites: Int) {
        val total: Int get() = carrying + suites
    }

    private fun countUsage(appState: AppState, name: String): Usage {
        // Stored tag strings are normalized before comparing, just as `name` was, so differently
        // written forms still match.
        fun Collection<String>.has() = any { TagFilter.normalize(it) == name }
        // Each scenario or chain counts once, however many of its entries match.
        val carrying = appState.plan.scenarios.value.count { it.tags.has() } +
            appState.plan.chains.value.count { it.tags.has() }
        val suites = appState.suitePlan.suites.value.count { it.tags.has() }
        return Usage(carrying, suites)
    }

    private fun scenarioLabel(count: Int) =
        if (count == 1) "1 scenario or chain" else "$count scenarios and chains"
}
