/*
 * Builds four MCP tools that create and edit scenarios and chains in the session store:
 * save_scenario, save_chain, update_scenario and update_chain. Each handler checks its JSON
 * arguments and returns an error result on the first problem it finds. It then writes through
 * session.store, pushes watchers to session.watcherRegistry, records an AuditLog entry and replies
 * with a text summary. During updates, chain slots are carried as single strings: scenario ids
 * stay raw, saved units become inline ids and chains get a "chain::" prefix. parseChainSlot
 * encodes these strings and applyChainEdit decodes them.
 */
package app.mcp.tools

import ge.devtool.app.plugin.api.mcp.McpTool
import ge.devtool.app.plugin.api.mcp.McpToolResult
import ge.devtool.app.plugin.api.mcp.McpToolTier
import ge.devtool.app.storage.AuditLog
import kotlinx.serialization.json.JsonObject

/**
 * MCP tools that save and change scenarios and chains.
 *
 * `save_*` creates and never overwrites; `update_*` edits in place and
 * keeps the entity id. Both take the **complete** unit list: edits are
 * diffed out and applied one by one (remove, append, move).
 *
 * Watchers are passed as the **complete** list too and pushed to the
 * watcher registry. Omitted = untouched, [] = remove all.
 */
internal object ScenarioToolSet {

    /**
     * The review provider is used only to lint a draft of the scenario. Its note is appended to
     * the reply and never stops the save.
     */
    fun saveScenarioTool(session: AppState, review: LintProvider): McpTool = ToolFactory.newTool(
        name = "save_scenario",
        description = "Create a NEW scenario: an ordered list of saved units " +
            "(flowIds from save_flow or get_project_structure) that tests one " +
            "feature. Never overwrites; fails if its folder already has a " +
            "scenario with this name. Run it with run_scenario. The reply adds " +
            "review_scenario's advice on the units (their lint warnings, copies " +
            "of existing units, placement, reset loops); it never blocks the " +
            "save. `folder` is a scenario folder path inside the module's " +
            "Scenarios (\"checkout/guest\"; needs `module`; folders are created " +
            "if missing): put the scenario next to related ones when the " +
            "module uses folders. `watchers` is the scenario's complete list of watchers, each " +
            "{\"unitId\": …, \"maxRuns\": …}: a saved unit whose first step is " +
            "`if (visible(…)) { … }` (the trigger; only the if's block runs). While " +
            "any step waits, a watcher whose trigger shows up runs its block, then " +
            "the step goes on. `maxRuns` is how often it may run per scenario run: " +
            "1, 3, 5 (default), 10, or 0 for no limit (a watcher whose screen " +
            "never clears then holds the step until its timeout). `externalKey` " +
            "links the scenario to the Zephyr Scale test case it automates: the " +
            "case key, a Jira project key, -T and a number (PROJ-T123); results of " +
            "its runs are reported to that case.",
        schema = """{"type":"object","properties":{"name":{"type":"string","minLength":1},"module":{"type":"string"},"folder":{"type":"string"},"flowIds":{"type":"array","items":{"type":"string"},"minItems":1},${WatcherSchema.SCHEMA},"externalKey":{"type":"string"}},"required":["name","flowIds"],"additionalProperties":false}""",
        tier = McpToolTier.CONTROL,
    ) { args ->
        val name = args.getString("name")?.trim()?.takeIf { it.isNotEmpty() }
            ?: return@newTool McpToolResult.error("`name` is required")
        // A failed read of `flowIds` becomes an error result carrying the exception message.
        val flowIds = args.getStringsOrEmpty("flowIds")
            .getOrElse { return@newTool McpToolResult.error(it.message.orEmpty()) }
        // A scenario with no units is refused here, before any store call.
        if (flowIds.isEmpty()) {
            return@newTool McpToolResult.error("`flowIds` needs at least one unit.")
        }
        // Every id must match a saved file in the store, so inline ids are never accepted on
        // create. For example, ["a","x"] with only "a" stored fails with "Unknown flowIds: x".
        val knownIds = session.store.files.value.map { it.id }.toSet()
        val unknown = flowIds.filter { it !in knownIds }
        if (unknown.isNotEmpty()) {
            return@newTool McpToolResult.error(
                "Unknown flowIds: ${unknown.joinToString()}. Save the units first (save_flow)."
            )
        }
        // parseWatchers gives null when `watchers` is omitted. A new scenario then starts with an
        // empty list, so omitting the key and passing [] save the same thing.
        val watchers = WatcherSchema.parseWatchers(args, session.store.files.value)
            .getOrElse { return@newTool McpToolResult.error(it.message.orEmpty()) }
            ?: emptyList()
        // Only the parsed key string is kept. A null result means no case is linked.
        val externalKey = CaseKeyChanges.parseExternalKey(args)
            .getOrElse { return@newTool McpToolResult.error(it.message.orEmpty()) }?.key
        // A blank module name is treated as absent.
        val module = args.getString("module")?.trim()?.takeIf { it.isNotEmpty() }
        // Folder rules are checked only after the module is read, because a folder requires a
        // module.
        val folder = parseFolder(args, module)
            .getOrElse { return@newTool McpToolResult.error(it.message.orEmpty()) }
        // Here the module id is looked up with create = false, so linting the draft creates no
        // module. Creation happens after the lint.
        val matchModuleId = module?.let { PathResolver.findOrCreateModuleId(session, it, create = false) }
        // Lint a draft of the scenario before anything is created.
        val note = review.formatLintNote(
            ScenarioDefinition(id = "", name = name, module = matchModuleId, flowIds = flowIds),
            addedIds = null,
        )

        // With create = true, the module id is found or made for the given name. This comes after
        // the lint and before the placement check.
        val moduleId = module?.let { PathResolver.findOrCreateModuleId(session, it, create = true) }
        // Placement returns the folder id together with a note for the reply. A name that is
        // already taken ends the call here, before the scenario itself is created.
        val (folderId, folderNote) = resolveScenarioPlacement(session, moduleId, folder, name)
            .getOrElse { return@newTool McpToolResult.error(it.message.orEmpty()) }

        // The scenario is created empty. Units are added next.
        val scenario = session.store.createScenario(name, moduleId, folderId)
        // Units are appended one by one in argument order, so the stored order matches flowIds. A
        // repeated id is appended each time it appears.
        flowIds.forEach { session.store.appendUnit(scenario.id, it) }
        // Because before is empty, any non-empty watcher list counts as a change and is written.
        // The returned description is dropped, since watchersNote builds the reply text.
        applyWatchers(session, EntityRef.scenario(scenario.id), before = emptyList(), after = watchers)
        // The case key is set only after the scenario exists, because it needs the new id.
        if (externalKey != null) session.store.setCaseKey(scenario.id, externalKey)
        AuditLog.log(
            "MCP", "save_scenario",
            detail = "scenarioId=${scenario.id} name=$name steps=${flowIds.size} watchers=${watchers.size} " +
                "case=${externalKey ?: "none"} folder=${folder ?: ""}",
        )
        // The case note is built only when a key was given. describeOtherScenarios may add a
        // remark about other scenarios with the same key.
        val caseNote = externalKey?.let {
            " Linked to case $it." + CaseKeyChanges.describeOtherScenarios(session, scenario.id, it)
        }.orEmpty()
        // The reply joins the pieces in a fixed order: the base sentence, then the folder, case,
        // watcher and lint notes. Each piece is empty when it has nothing to say.
        McpToolResult.text(
            "Saved scenario '$name' as scenarioId ${scenario.id} with ${flowIds.size} units." +
                folderNote + caseNote + watchersNote(session, watchers) + note
        )
    }

    /**
     * Folders are normalised by trimming whitespace and then leading and trailing slashes, so "
     * /checkout/guest/ " becomes "checkout/guest". An empty result means no folder was asked for.
     */
    private fun parseFolder(args: JsonObject, module: String?): Result<String?> {
        val folder = args.getString("folder")?.trim()?.trim('/')?.takeIf { it.isNotEmpty() }
            ?: return Result.success(null)
        // This catches paths made only of separators and blanks. For example, "/ /" trims to " ",
        // which splits into [" "] with no non-blank segment.
        if (folder.split('/').none { it.isNotBlank() }) {
            return Result.failure(IllegalArgumentException("`folder` has no folder name in it."))
        }
        // A folder without a module is refused.
        if (module == null) {
            return Result.failure(
                IllegalArgumentException("`folder` needs a `module`: folders live inside a module.")
            )
        }
        return Result.success(folder)
    }

    /**
     * Resolves where the scenario will live: the target folder's id plus a
     * note naming the folder and any folders created ("" when no folder was
     * asked for). Refuses a name already taken at that spot.
     */
    private fun resolveScenarioPlacement(
        session: AppState,
        moduleId: String?,
        folder: String?,
        name: String,
    ): Result<Pair<String?, String>> {
        // A folder path is built only when both a module id and a folder are present. Otherwise
        // the scenario goes to the module root or has no module.
        val folderPath = if (moduleId != null && folder != null) {
            PathResolver.toScenarioPath(session, moduleId, folder)
        } else null
        // The strict lookup finds an existing folder without creating one. It yields null when the
        // folder does not exist yet.
        val strictId = if (moduleId != null && folderPath != null) {
            PathResolver.resolveScenarioFolderIdStrict(session, moduleId, folderPath)
        } else null
        // Self-exclusion is moot: the scenario doesn't exist yet.
        if (folderPath == null || strictId != null) {
            // The duplicate check runs only at the module root or in a folder that already exists.
            // A folder that is about to be created cannot hold a scenario yet.
            NameMatcher.findScenarioByName(session.store.scenarios.value, moduleId, strictId, name)
                ?.let {
                    // The refusal names the existing scenario's id, so the caller can switch to
                    // update_scenario.
                    return Result.failure(
                        IllegalArgumentException(
                            "A scenario named '${it.name}' already exists in that folder " +
                                "(scenarioId ${it.id})."
                        )
                    )
                }
        }
        // Snapshot folder ids before resolveScenarioFolderId, which may create folders.
        // folderCreationNote diffs against this set to list exactly the folders this call added.
        val idsBefore = session.store.folders.value.map { it.id }.toSet()
        // Only this call may create folders, and only when both a module and a folder were given.
        val folderId = if (moduleId != null && folderPath != null) {
            PathResolver.resolveScenarioFolderId(session, moduleId, folderPath)
        } else null
        // The note is built only when a folder id was resolved. Otherwise folderCreationNote gets
        // null and returns "".
        return Result.success(folderId to folderCreationNote(session, folderPath.takeIf { folderId != null }, idsBefore))
    }

    /**
     * The note lists every folder that appeared in the store since beforeIds was taken, in store
     * order. The result starts with a space so it can be added directly after the preceding
     * sentence.
     */
    private fun folderCreationNote(session: AppState, folderPath: String?, beforeIds: Set<String>): String {
        folderPath ?: return ""
        val created = session.store.folders.value.filter { it.id !in beforeIds }.map { it.path }
        val createdNote = if (created.isEmpty()) "" else
            " Created folders: ${created.joinToString { "'$it'" }}."
        return " In folder '$folderPath'.$createdNote"
    }

    /**
     * Unlike update_chain, this tool does not accept inline slots, and slots go straight from JSON
     * to the store without the string encoding.
     */
    fun saveChainTool(session: AppState): McpTool = ToolFactory.newTool(
        name = "save_chain",
        description = "Create a NEW chain that runs scenarios (or single units, " +
            "or other chains) one after another, e.g. password reset then change " +
            "password from settings. Each slot is {\"scenarioId\": …}, " +
            "{\"flowId\": …} or {\"chainId\": …}. Never overwrites. Run it with " +
            "run_chain. `watchers` is the chain's complete list of watchers, each " +
            "{\"unitId\": …, \"maxRuns\": …} as in save_scenario: they apply to every " +
            "slot's scenario, after the scenario's own (on a unit both list, the " +
            "scenario's entry wins), counted afresh in each slot. `maxRuns` " +
            "is how often it may run per scenario run: 1, 3, 5 (default), 10, or 0 " +
            "for no limit (a watcher whose screen never clears then holds the step " +
            "until its timeout).",
        schema = """{"type":"object","properties":{"name":{"type":"string","minLength":1},"module":{"type":"string"},"slots":{"type":"array","minItems":1,"items":{"type":"object","properties":{"scenarioId":{"type":"string"},"flowId":{"type":"string"},"chainId":{"type":"string"}},"additionalProperties":false}},${WatcherSchema.SCHEMA}},"required":["name","slots"],"additionalProperties":false}""",
        tier = McpToolTier.CONTROL,
    ) { args ->
        val name = args.getString("name")?.trim()?.takeIf { it.isNotEmpty() }
            ?: return@newTool McpToolResult.error("`name` is required")
        // Omitted `slots` becomes an empty list and is refused by the next check.
        val slots = args.getObjects("slots")
            .getOrElse { return@newTool McpToolResult.error(it.message.orEmpty()) }
            ?: emptyList()
        if (slots.isEmpty()) {
            return@newTool McpToolResult.error("`slots` needs at least one entry.")
        }
        // Every slot is checked and all problems are reported together, one per line, so a caller
        // can fix several bad slots in one retry.
        val problems = slots.mapIndexedNotNull { index, slot -> checkSlotReference(session, index, slot) }
        if (problems.isNotEmpty()) return@newTool McpToolResult.error(problems.joinToString("\n"))
        val watchers = WatcherSchema.parseWatchers(args, session.store.files.value)
            .getOrElse { return@newTool McpToolResult.error(it.message.orEmpty()) }
            ?: emptyList()
        val module = args.getString("module")?.trim()?.takeIf { it.isNotEmpty() }
        // The module is found or created before the duplicate-name check below.
        val moduleId = module?.let { PathResolver.findOrCreateModuleId(session, it, create = true) }
        // Refuse a name already used by a chain in this module.
        session.store.chains.value.firstOrNull { it.module == moduleId && NameMatcher.sameName(it.name, name) }?.let {
            return@newTool McpToolResult.error("A chain named '${it.name}' already exists (chainId ${it.id}).")
        }
        val chain = session.store.createChain(name, moduleId)
        // Slots are added in argument order, so the run order matches `slots`.
        slots.forEach { slot -> addChainSlot(session, chain.id, slot) }
        // As in save_scenario, starting from an empty list means only a non-empty watcher list is
        // written.
        applyWatchers(session, EntityRef.chain(chain.id), before = emptyList(), after = watchers)
        AuditLog.log(
            "MCP", "save_chain",
            detail = "chainId=${chain.id} name=$name slots=${slots.size} watchers=${watchers.size}",
        )
        McpToolResult.text(
            "Saved chain '$name' as chainId ${chain.id} with ${slots.size} slots." +
                watchersNote(session, watchers)
        )
    }

    /**
     * Key precedence is scenarioId, then flowId, then chainId, which matches checkSlotReference. A
     * slot with several keys uses only the first of these. A slot with none of them would be
     * skipped, but checkSlotReference has already rejected such slots.
     */
    private fun addChainSlot(session: AppState, chainId: String, slot: JsonObject) {
        when {
            slot.getString("scenarioId") != null -> session.store.addScenarioSlot(chainId, slot.getString("scenarioId")!!)
            slot.getString("flowId") != null -> session.store.addFlowSlot(chainId, slot.getString("flowId")!!)
            slot.getString("chainId") != null -> session.store.addChainSlot(chainId, slot.getString("chainId")!!)
        }
    }

    /**
     * The reply gives the watcher count plus any per-step hints from WatcherSchema. It is "" when
     * there are no watchers.
     */
    private fun watchersNote(session: AppState, watchers: List<WatcherEntry>): String =
        if (watchers.isEmpty()) "" else
            " Watchers: ${watchers.size}." + WatcherSchema.extraStepNotes(session.store.files.value, watchers)

    /**
     * Pushes the watcher set to the registry and describes the change.
     * Returns null, writing nothing, when there is no change to describe.
     */
    private fun applyWatchers(
        session: AppState,
        entity: EntityRef,
        before: List<WatcherEntry>,
        after: List<WatcherEntry>?,
    ): String? {
        // The previous and new lists are compared first. When after is null because `watchers` was
        // omitted, the registry is set to an empty list only if describeChange reports a change.
        val change = WatcherSchema.describeChange(before, after) ?: return null
        session.watcherRegistry.setWatchers(entity, after ?: emptyList())
        return change
    }

    /**
     * Each ListEdit maps directly to one store call with the same index or id. Callers replay the
     * edits in the order ListDiff returned them.
     */
    private fun applyScenarioEdit(session: AppState, scenarioId: String, op: ListEdit) {
        when (op) {
            is ListEdit.Remove -> session.store.removeUnit(scenarioId, op.index)
            is ListEdit.Append -> session.store.appendUnit(scenarioId, op.id)
            is ListEdit.Move -> session.store.moveUnit(scenarioId, op.from, op.to)
        }
    }

    /**
     * A null field means "leave this unchanged". newName is null when the name is absent or equal
     * to the current one. target, watchers and caseKey are null when their keys were not passed.
     */
    private data class ScenarioUpdate(
        val newName: String?,
        val target: List<String>?,
        val watchers: List<WatcherEntry>?,
        val caseKey: CaseKeyChanges.Change?,
    )

    /**
     * Checks everything an update needs without writing anything, so update_scenario can fail
     * before any change is made.
     */
    private fun parseScenarioUpdate(
        session: AppState,
        scenario: ScenarioDefinition,
        args: JsonObject,
    ): Result<ScenarioUpdate> {
        /**
         * Comparing with the current name exactly means that passing the same name is not a
         * rename. A name that differs only in case still goes through the rename checks.
         */
        val newName = args.getString("name")?.trim()?.takeIf { it.isNotEmpty() }
            ?.takeIf { it != scenario.name }
        /**
         * A malformed `flowIds` value fails at once, ahead of all the other checks below.
         */
        val target = args.getStrings("flowIds").getOrElse { return Result.failure(it) }
        val watchers = WatcherSchema.parseWatchers(args, session.store.files.value)
        val caseKey = CaseKeyChanges.parseExternalKey(args)
        /**
         * Problems are reported in a fixed order: nothing to change, then unit ids, then the
         * watcher parse error, then the case key error. Only the first one found is returned. The
         * presence tests use the raw keys, so `watchers: []` or `externalKey: ""` counts as a
         * change request.
         */
        val problem = when {
            newName == null && target == null &&
                args["watchers"] == null && args["externalKey"] == null ->
                "Pass `name`, `flowIds`, `watchers` and/or `externalKey` to change."
            target != null -> checkFlowIds(session, scenario, target)
            else -> null
        } ?: watchers.exceptionOrNull()?.message
            ?: caseKey.exceptionOrNull()?.message
        /**
         * One failure wraps whichever single message was picked above.
         */
        if (problem != null) return Result.failure(IllegalArgumentException(problem))
        /**
         * watchers and caseKey are unwrapped with getOrNull. Their failures were already returned
         * above, so a null here means the key was omitted.
         */
        return Result.success(ScenarioUpdate(newName, target, watchers.getOrNull(), caseKey.getOrNull()))
    }

    /** Ids unknown to the store are an error, except inline ids this scenario already has. */
    private fun checkFlowIds(session: AppState, scenario: ScenarioDefinition, flowIds: List<String>): String? {
        // An empty list would remove every unit, so it is refused.
        if (flowIds.isEmpty()) return "`flowIds` needs at least one unit."
        val knownIds = session.store.files.value.map { it.id }.toSet()
        // An inline id passes only if this scenario already has it. For example, with scenario
        // units [a, inline::7], the list [inline::7, b] is valid when b is a saved file. The list
        // [inline::9] is not valid.
        val unknown = flowIds.filter { id ->
            id !in knownIds && !(id.startsWith("inline::") && id in scenario.flowIds)
        }
        return unknown.takeIf { it.isNotEmpty() }?.let {
            "Unknown flowIds: ${it.joinToString()}. Save new units first (save_flow)."
        }
    }

    /**
     * A null name means no rename was asked for, so there is nothing to check.
     */
    private fun checkScenarioName(session: AppState, scenario: ScenarioDefinition, name: String?): String? {
        name ?: return null
        // The NameMatcher check runs first because its message names the clashing scenario. The
        // store's canRenameScenario is then checked as well and gives a generic message.
        describeNameConflict(session, scenario, name)?.let { return it }
        if (!session.store.canRenameScenario(scenario.id, name)) {
            return "Another scenario in this folder has this name."
        }
        return null
    }

    /**
     * excludeId keeps the scenario from clashing with itself, for example when only the letter
     * case of its name changes.
     */
    private fun describeNameConflict(
        session: AppState,
        scenario: ScenarioDefinition,
        name: String,
    ): String? = NameMatcher.findScenarioByName(
        session.store.scenarios.value, scenario.module, scenario.folder, name, excludeId = scenario.id
    )?.let { "Another scenario in the same folder is named '${it.name}' (scenarioId ${it.id})." }

    /**
     * Append ids are decoded here according to how parseChainSlot encoded them. An inline flow id
     * becomes a flow slot for the underlying flow id, a "chain::" prefix becomes a chain slot, and
     * any other id is taken as a scenario id.
     */
    private fun applyChainEdit(session: AppState, chainId: String, op: ListEdit) {
        when (op) {
            is ListEdit.Remove -> session.store.removeSlot(chainId, op.index)
            is ListEdit.Append -> when {
                // The inline test comes first, so an id that decodes as an inline flow ref never
                // reaches the prefix or scenario branches.
                ItemRefs.flowIdOfInline(op.id) != null ->
                    session.store.addFlowSlot(chainId, ItemRefs.flowIdOfInline(op.id)!!)
                op.id.startsWith("chain::") ->
                    session.store.addChainSlot(chainId, op.id.removePrefix("chain::"))
                else -> session.store.addScenarioSlot(chainId, op.id)
            }
            is ListEdit.Move -> session.store.moveSlot(chainId, op.from, op.to)
        }
    }

    /**
     * Checks run in this order: the chain exists, something to change was passed, slots parse,
     * watchers parse, and the rename is allowed. Only after all of these do slot edits and
     * watchers get written.
     */
    fun updateChainTool(session: AppState): McpTool = ToolFactory.newTool(
        name = "update_chain",
        description = "Change an EXISTING chain in place (same chainId): `name` renames it, " +
            "`slots` is its complete new list in order, each {\"scenarioId\": …}, " +
            "{\"flowId\": …}, {\"chainId\": …} or {\"inlineId\": …} (an inline slot " +
            "it already has). Slots that stay keep their settings. Edit instead of " +
            "saving a copy. `watchers` is the chain's complete list of watchers, " +
            "each {\"unitId\": …, \"maxRuns\": …} as in save_scenario: they apply to every " +
            "slot's scenario, after the scenario's own (on a unit both list, the " +
            "scenario's entry wins), counted afresh in each slot. `maxRuns` is " +
            "how often it may run per scenario run: 1, 3, 5 (default), 10, or 0 " +
            "for no limit (a watcher whose screen never clears then holds the step " +
            "until its timeout). Pass [] to remove them all.",
        schema = """{"type":"object","properties":{"chainId":{"type":"string"},"name":{"type":"string","minLength":1},"slots":{"type":"array","minItems":1,"items":{"type":"object","properties":{"scenarioId":{"type":"string"},"flowId":{"type":"string"},"chainId":{"type":"string"},"inlineId":{"type":"string"}},"additionalProperties":false}},${WatcherSchema.SCHEMA}},"required":["chainId"],"additionalProperties":false}""",
        tier = McpToolTier.CONTROL,
    ) { args ->
        val chainId = args.getString("chainId")
            ?: return@newTool McpToolResult.error("`chainId` is required")
        // The chain is read once here. Its slots and watchers from this read serve as the "before"
        // values for the diff and the watcher change.
        val chain = session.store.chains.value.firstOrNull { it.id == chainId }
            ?: return@newTool McpToolResult.error("No chain with chainId '$chainId'. Call get_project_structure.")
        // A name equal to the current one is dropped, so it does not count as a change on its own.
        val newName = args.getString("name")?.trim()?.takeIf { it.isNotEmpty() }
            ?.takeIf { it != chain.name }
        // slotObjects is null when `slots` is omitted, which leaves the slots untouched.
        val slotObjects = args.getObjects("slots")
            .getOrElse { return@newTool McpToolResult.error(it.message.orEmpty()) }
        // The test uses raw key presence for watchers, so `watchers: []` alone is enough to
        // proceed and clear them.
        if (newName == null && slotObjects == null && args["watchers"] == null) {
            return@newTool McpToolResult.error("Pass `name`, `slots` and/or `watchers` to change.")
        }
        // Slots are turned into the encoded id strings that ListDiff compares against chain.slots.
        val target = slotObjects?.let {
            parseChainSlots(session, chain, it).getOrElse { err -> return@newTool McpToolResult.error(err.message.orEmpty()) }
        }
        // The result may be null, meaning `watchers` was omitted. applyWatchers then leaves the
        // registry untouched unless describeChange reports a change.
        val watchers = WatcherSchema.parseWatchers(args, session.store.files.value)
            .getOrElse { return@newTool McpToolResult.error(it.message.orEmpty()) }

        // The rename happens before any slot edits. A refused rename ends the call with the slots
        // and watchers unchanged.
        newName?.let {
            checkChainName(session, chain, it)?.let { msg -> return@newTool McpToolResult.error(msg) }
            // renameChain can still refuse after checkChainName passes. In that case the store's
            // boolean result is turned into an error.
            if (!session.store.renameChain(chainId, it)) {
                return@newTool McpToolResult.error("Another chain in this module has this name.")
            }
        }
        // With no target there are no edits. Otherwise the edits turn the stored slot list into
        // the requested one.
        val edits = target?.let { ListDiff.diff(chain.slots, it) } ?: emptyList()
        edits.forEach { applyChainEdit(session, chainId, it) }
        // The watcher note is null when nothing changed, and listOfNotNull then drops it from the
        // reply.
        val watchersNote = applyWatchers(session, EntityRef.chain(chainId), before = chain.watchers, after = watchers)
        AuditLog.log(
            "MCP", "update_chain",
            detail = "chainId=$chainId renamed=${newName != null} edits=${edits.size} watchers=$watchersNote",
        )
        // The reply uses the new name when renamed and reports the old one through renamedFrom.
        McpToolResult.text(
            describeUpdate("chain", newName ?: chain.name, chainId, renamedFrom = newName?.let { chain.name },
                before = chain.slots, after = target, edits = edits, extraNotes = listOfNotNull(watchersNote)) +
                WatcherSchema.extraStepNotes(session.store.files.value, watchers ?: emptyList())
        )
    }

    /**
     * The check is limited to other chains in the chain's own module, compared with
     * NameMatcher.sameName.
     */
    private fun checkChainName(session: AppState, chain: ChainDefinition, name: String): String? =
        session.store.chains.value
            .firstOrNull { it.id != chain.id && it.module == chain.module && NameMatcher.sameName(it.name, name) }
            ?.let { "Another chain in this module is named '${it.name}' (chainId ${it.id})." }

    /** Parses the slots; inline refs must already be in the chain. */
    private fun parseChainSlots(
        session: AppState,
        chain: ChainDefinition,
        slots: List<JsonObject>,
    ): Result<List<String>> {
        // An empty list would remove every slot, so it is refused.
        if (slots.isEmpty()) return Result.failure(IllegalArgumentException("`slots` needs at least one entry."))
        // Problems are collected for all slots rather than stopping at the first one. The ids list
        // is discarded whenever any problem was found.
        val problems = mutableListOf<String>()
        val ids = slots.mapIndexed { index, slot -> parseChainSlot(session, chain, index, slot, problems) }
        return if (problems.isEmpty()) Result.success(ids)
        else Result.failure(IllegalArgumentException(problems.joinToString("\n")))
    }

    /**
     * The order of this list decides which key wins when a slot has several. For example,
     * {scenarioId, flowId} is read as a scenario slot.
     */
    private val SLOT_ID_KEYS = listOf("scenarioId", "flowId", "chainId", "inlineId")

    private fun parseChainSlot(
        session: AppState,
        chain: ChainDefinition,
        index: Int,
        slot: JsonObject,
        problems: MutableList<String>,
    ): String {
        // The first key present in SLOT_ID_KEYS order gives the slot its kind and value.
        val (kind, value) = SLOT_ID_KEYS.firstNotNullOfOrNull { key ->
            slot.getString(key)?.let { key to it }
        } ?: run {
            // Slot numbers in messages start at 1. The "" returned here is never used, because the
            // problem added makes parseChainSlots fail.
            problems += "slot ${index + 1}: needs scenarioId, flowId, chainId or inlineId"
            return ""
        }
        // Target problems are recorded, but an encoded id is still returned so the remaining slots
        // are checked too.
        checkSlotTarget(session, chain, kind, value)?.let { problems += "slot ${index + 1}: $it" }
        // Saved units become inline ids, chains get the "chain::" prefix, and scenario ids and
        // inline ids pass through raw. This matches how chain.slots is compared in ListDiff.
        return when (kind) {
            "flowId" -> ItemRefs.inlineIdOf(value)
            "chainId" -> "chain::$value"
            else -> value
        }
    }

    /**
     * Returns a problem text for one slot target, or null when the target is valid.
     */
    private fun checkSlotTarget(
        session: AppState,
        chain: ChainDefinition,
        kind: String,
        value: String,
    ): String? = when (kind) {
        "flowId" -> if (session.store.files.value.any { it.id == value }) null else "unknown flowId"
        "chainId" -> when {
            // Checks run in order: self-reference first, then existence, then a cycle through
            // other chains.
            value == chain.id -> "a chain can't contain itself"
            session.store.chains.value.none { it.id == value } -> "unknown chainId"
            // ChainCycles.wouldCycle is asked whether adding value to this chain would make a loop
            // through the chains already stored.
            ChainCycles.wouldCycle(session.store.chains.value, chain.id, value) ->
                "chain $value already runs this chain (a cycle)"
            else -> null
        }
        "scenarioId" -> if (session.store.scenarios.value.any { it.id == value }) null else "unknown scenarioId"
        else -> if (value in chain.slots) null else "this chain has no inline slot $value"
    }

    /**
     * Validation happens in parseScenarioUpdate. The name check comes after linting, and the
     * writes follow in this order: rename, unit edits, watchers, case key.
     */
    fun updateScenarioTool(session: AppState, review: LintProvider): McpTool = ToolFactory.newTool(
        name = "update_scenario",
        description = "Change an EXISTING scenario in place (same scenarioId, so " +
            "chains using it keep working): `name` renames it, `flowIds` is its " +
            "complete new list of units in order. Units that stay keep their step " +
            "settings; an inline step (inline::… id from get_project_structure) can " +
            "be kept or dropped but not added. Edit instead of saving a copy under a " +
            "new name. The reply adds review_scenario's advice on the units it adds; " +
            "it never blocks the change. `watchers` is the scenario's complete list of watchers, each " +
            "{\"unitId\": …, \"maxRuns\": …}: a saved unit whose first step is " +
            "`if (visible(…)) { … }` (the trigger; only the if's block runs). While " +
            "any step waits, a watcher whose trigger shows up runs its block, then " +
            "the step goes on. `maxRuns` is how often it may run per scenario run: " +
            "1, 3, 5 (default), 10, or 0 for no limit (a watcher whose screen " +
            "never clears then holds the step until its timeout). Pass [] to remove them all. " +
            "`externalKey` links the scenario to the Zephyr Scale test case it " +
            "automates: the case key, a Jira project key, -T and a number " +
            "(PROJ-T123); results of its runs are reported to that case. Pass \"\" " +
            "to unlink it.",
        schema = """{"type":"object","properties":{"scenarioId":{"type":"string"},"name":{"type":"string","minLength":1},"flowIds":{"type":"array","items":{"type":"string"},"minItems":1},${WatcherSchema.SCHEMA},"externalKey":{"type":"string"}},"required":["scenarioId"],"additionalProperties":false}""",
        tier = McpToolTier.CONTROL,
    ) { args ->
        val scenarioId = args.getString("scenarioId")
            ?: return@newTool McpToolResult.error("`scenarioId` is required")
        // This read of the scenario is the "before" state for the diff, the watcher change and the
        // case change.
        val scenario = session.store.scenarios.value.firstOrNull { it.id == scenarioId }
            ?: return@newTool McpToolResult.error("No scenario with scenarioId '$scenarioId'. Call get_project_structure.")

        // A failure here returns before anything is written.
        val update = parseScenarioUpdate(session, scenario, args)
            .getOrElse { return@newTool McpToolResult.error(it.message.orEmpty()) }

        // Lint only the units this call adds.
        val newUnits = update.target?.let { subtractIds(scenario.flowIds, it) }.orEmpty()
        // Only newly added ids are linted, against a copy of the scenario that already holds the
        // requested list. For example, existing [a, b] with target [b, c] lints {c}.
        val note = if (newUnits.isEmpty()) "" else review.formatLintNote(
            scenario.copy(flowIds = update.target.orEmpty()),
            addedIds = newUnits,
        )

        // The name is checked after linting. A refused name returns an error, and the lint note is
        // discarded.
        checkScenarioName(session, scenario, update.newName)?.let { return@newTool McpToolResult.error(it) }
        // The rename happens before the unit edits.
        update.newName?.let { session.store.renameScenario(scenarioId, it) }

        // The diff runs against the unit list read at the start of the call.
        val edits = update.target?.let { ListDiff.diff(scenario.flowIds, it) } ?: emptyList()
        edits.forEach { applyScenarioEdit(session, scenarioId, it) }
        // update.watchers is null when the key was omitted, and applyWatchers then returns null
        // unless describeChange reports a change.
        val watchersNote = applyWatchers(session, EntityRef.scenario(scenarioId), before = scenario.watchers, after = update.watchers)
        // applyChange returns a note when the case link changed, or null otherwise. That null is
        // logged as "unchanged".
        val caseNote = CaseKeyChanges.applyChange(session, scenario, update.caseKey)
        AuditLog.log(
            "MCP", "update_scenario",
            detail = "scenarioId=$scenarioId renamed=${update.newName != null} edits=${edits.size} " +
                "watchers=${update.watchers?.size} case=${caseNote ?: "unchanged"}",
        )
        // Watcher and case notes become extra clauses in the one-line summary.
        val described = describeUpdate("scenario", update.newName ?: scenario.name, scenarioId,
            renamedFrom = update.newName?.let { scenario.name }, before = scenario.flowIds, after = update.target,
            edits = edits, extraNotes = listOfNotNull(watchersNote, caseNote))
        // Other scenarios sharing the key are only described when the case link actually changed.
        val caseOtherNote = if (caseNote != null)
            CaseKeyChanges.describeOtherScenarios(session, scenarioId, update.caseKey?.key).orEmpty() else ""
        // Step hints are given for the requested watcher list only when `watchers` was passed.
        val watchersHint = update.watchers?.let {
            WatcherSchema.extraStepNotes(session.store.files.value, it)
        }.orEmpty()
        McpToolResult.text("$described$caseOtherNote$watchersHint$note")
    }

    /**
     * Used only by save_chain. The key precedence is scenarioId, then flowId, then chainId, the
     * same as addChainSlot, and the first key present decides the check. Slot numbers start at 1.
     */
    private fun checkSlotReference(session: AppState, index: Int, slot: JsonObject): String? {
        slot.getString("scenarioId")?.let {
            if (session.store.scenarios.value.none { s -> s.id == it }) return "slot ${index + 1}: unknown scenarioId"
            return null
        }
        slot.getString("flowId")?.let {
            if (session.store.files.value.none { f -> f.id == it }) return "slot ${index + 1}: unknown flowId"
            return null
        }
        slot.getString("chainId")?.let {
            if (session.store.chains.value.none { c -> c.id == it }) return "slot ${index + 1}: unknown chainId"
            return null
        }
        return "slot ${index + 1}: needs scenarioId, flowId or chainId"
    }

    /**
     * Set difference ignores order and repeats. For example, existing [a, b] and next [b, c, c]
     * give {c}, and a null next gives an empty set.
     */
    internal fun subtractIds(existing: List<String>, next: List<String>?): Set<String> =
        (next ?: emptyList<String>()).toSet() - existing.toSet()

    /** Describes an update in one line, e.g. "Updated scenario 'x' (id): renamed from 'y'; 4 → 3 steps (0 added, 1 removed, 0 moved)." */
    internal fun describeUpdate(
        kind: String,
        name: String,
        id: String,
        renamedFrom: String?,
        before: List<String>,
        after: List<String>?,
        edits: List<ListEdit>,
        extraNotes: List<String>,
    ): String = buildString {
        // The header is always written. Notes follow after a colon.
        append("Updated $kind '$name' ($id)")
        val notes = buildList {
            // The rename note comes first when present.
            if (renamedFrom != null) add("renamed from '$renamedFrom'")
            // Step counts appear only when a new list was passed. If it was passed but the diff
            // found nothing, the note is "steps unchanged".
            if (after != null) {
                // Counts come from the edit kinds. For example, [a, b, c, d] to [a, c, d] gives
                // one Remove and reads "4 → 3 steps (0 added, 1 removed, 0 moved)".
                val adds = edits.count { it is ListEdit.Append }
                val removes = edits.count { it is ListEdit.Remove }
                val moves = edits.count { it is ListEdit.Move }
                add(
                    if (edits.isEmpty()) "steps unchanged"
                    else "${before.size} → ${after.size} steps ($adds added, $removes removed, $moves moved)"
                )
            }
            // Extra notes such as watcher or case changes follow in the order the caller gave
            // them.
            addAll(extraNotes)
        }
        // Notes are joined with "; ". With no notes at all, the summary ends in ": no changes."
        append(": ${notes.ifEmpty { listOf("no changes") }.joinToString("; ")}.")
    }
}
