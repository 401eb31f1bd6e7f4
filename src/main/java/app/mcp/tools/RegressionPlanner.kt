package app.mcp.tools

import ge.devtool.app.model.ConnectedDevice
import ge.devtool.app.model.DevicePlatform

/**
 * Turns a regression or preset run request into a [RunPlan], or a refusal
 * saying what is wrong.
 *
 * Pure: everything it needs (the project, the devices, each item’s platforms) is
 * passed in.
 */
object RegressionPlanner {

    /**
     * Plans a run of the project’s regression list on the chosen online devices.
     *
     * @param mode How the run is split across the devices.
     * @param ids Serials to run on; empty means every online device.
     * @param project The live project.
     * @param devices Devices the host currently sees.
     * @param platformsOf Platforms a runnable scenario or chain has an app id for.
     */
    fun planRun(
        mode: SplitMode,
        ids: List<String>,
        project: RegressionProject,
        devices: List<ConnectedDevice>,
        platformsOf: (List<Pair<RefKind, String>>) -> Map<String, Set<DevicePlatform>>,
    ): PlanResult {
        // This is checked before devices are resolved, so an empty list is reported even when no
        // device is online.
        if (project.items.isEmpty()) {
            return PlanResult.Refused("The regression list is empty: add scenarios or chains with set_regression first.")
        }
        val onlineDevices = when (val selected = resolveOnlineDevices(ids, devices)) {
            is DeviceSelection.Devices -> selected.devices
            is DeviceSelection.Missing -> return PlanResult.Refused(selected.message)
        }
        if (onlineDevices.isEmpty()) {
            return PlanResult.Refused("No device is online. Call list_devices.")
        }
        val items = project.items.map { it.type to it.itemId }
        val canRun = platformsOf(items)
        val targetPlatforms = onlineDevices.map { it.platform }.toHashSet()
        // An item is kept if any chosen device's platform has an app id. Which device runs it is
        // left to the run mode.
        val (runnable, skipped) = items.partition { key ->
            canRun[describeKey(key)].orEmpty().any { it in targetPlatforms }
        }
        if (runnable.isEmpty()) {
            return PlanResult.Refused(
                "No regression item can run on ${onlineDevices.joinToString { it.serial }}" +
                    ".",
            )
        }
        val notes = skipped.map {
            "${describeItem(it, project)} has no app id for ${describePlatforms(targetPlatforms)}; skipped"
        }
        return PlanResult.Ready(
            RunPlan(
                items = runnable,
                devices = onlineDevices,
                mode = RunMode(mode),
            ),
            notes = notes,
        )
    }

    /**
     * If no scenario or chain has the id, the raw id is shown in place of a name.
     */
    private fun describeItem(key: Pair<RefKind, String>, project: RegressionProject): String = when (key.first) {
        RefKind.SCENARIO ->
            "scenario '${project.scenarios.firstOrNull { it.id == key.second }?.name ?: key.second}'"

        RefKind.CHAIN -> "chain '${project.chains.firstOrNull { it.id == key.second }?.name ?: key.second}'"
    }

    /**
     * Applies a saved preset’s split to the online devices, then plans.
     *
     * A manual preset is refused here: it stores the picked devices, not who
     * runs what, so use `run_regression` with `split = manual`.
     */
    fun runPreset(
        name: String,
        project: RegressionProject,
        devices: List<ConnectedDevice>,
    ): PlanResult {
        val preset = project.presets.firstOrNull { it.name == name }
        if (preset == null) {
            // When the project has no presets, the message says "none" instead of an empty list.
            val known = project.presets.joinToString { it.name }.ifEmpty { "none" }
            return PlanResult.Refused("No run preset named \"$name\". Known: $known. Call list_run_presets.")
        }
        // This check comes before the device lookup, so a manual preset is refused even when no
        // device is online.
        if (preset.split == SplitMode.MANUAL) {
            return PlanResult.Refused(
                "Preset \"$name\" is Manual: it holds devices, not what each runs. Call " +
                    "run_regression with split manual and assignments.",
            )
        }
        val online = devices.filter { it.isOnline }
        val targets = online.map { DeviceTarget(it.serial, it.platform) }
        return when (val split = RunSplitter.split(preset, targets)) {
            is SplitResult.Ready -> {
                // Split targets are mapped back to the full device records. A target whose serial
                // is not online is dropped.
                val onlineBySerial = online.associateBy { it.serial }
                PlanResult.Ready(
                    RunPlan(
                        items = project.items.map { it.type to it.itemId },
                        devices = split.targets.mapNotNull { onlineBySerial[it.serial] },
                        mode = RunMode(split.mode),
                        retries = split.retries,
                        continueOnFailure = split.continueOnFailure,
                    ),
                    notes = split.notes,
                )
            }

            is SplitResult.Refused -> PlanResult.Refused(split.message)
        }
    }

    /**
     * Carries `retries` / `continueOnFailure` over from the tool call onto a
     * plan, refusing `retries` outside 0 to 5.
     */
    fun withRetryOptions(
        outcome: PlanResult,
        retries: Long?,
        continueOnFailure: Boolean?,
    ): PlanResult {
        // Refusals pass through unchanged, so retry options on a failed plan are never validated.
        if (outcome !is PlanResult.Ready) return outcome
        // The range is checked before toInt, so the conversion cannot overflow. A null value keeps
        // what the plan already holds.
        if (retries != null && retries !in 0..5) {
            return PlanResult.Refused("`retries` is 0 to 5: how many more times a failed item runs.")
        }
        val request = outcome.request
        return outcome.copy(
            request = request.copy(
                retries = retries?.toInt() ?: request.retries,
                continueOnFailure = continueOnFailure ?: request.continueOnFailure,
            ),
        )
    }

    /** Plans a manual split from `{serial: [itemId, …]}` and the online devices. */
    fun planManual(
        assignments: Map<String, List<String>>,
        project: RegressionProject,
        devices: List<ConnectedDevice>,
        platformsOf: (List<Pair<RefKind, String>>) -> Map<String, Set<DevicePlatform>>,
    ): PlanResult {
        if (assignments.isEmpty()) {
            return PlanResult.Refused("Manual needs `assignments`: {serial: [scenarioId or chainId, …]}.")
        }
        val onlineDevices = when (val selected = resolveOnlineDevices(assignments.keys.toList(), devices)) {
            is DeviceSelection.Devices -> selected.devices
            is DeviceSelection.Missing -> return PlanResult.Refused(selected.message)
        }

        val assigned = LinkedHashMap<String, List<Pair<RefKind, String>>>()
        for ((serial, itemIds) in assignments) {
            // Repeated ids for one serial collapse to one. The first id that is neither a scenario
            // nor a chain refuses the whole plan, not just that entry.
            assigned[serial] = itemIds.distinct().map { id ->
                findItem(id, project) ?: return PlanResult.Refused(missingItemMessage(id))
            }
        }

        // Platforms for every assigned item, in one lookup.
        val allAssigned = sortItems(assigned.values.flatten().distinct(), project)
        val canRun = platformsOf(allAssigned)

        val notes = mutableListOf<String>()
        val perSerial = LinkedHashMap<String, List<String>>()
        // onlineDevices are exactly the assignment keys, since any serial that is not online was
        // refused above.
        for (device in onlineDevices) {
            val wanted = assigned[device.serial].orEmpty()
            val (runnable, skipped) = wanted.partition {
                canRun[describeKey(it)].orEmpty().contains(device.platform)
            }
            skipped.forEach { key ->
                notes += "${describeItem(key, project)} has no app id for ${describePlatforms(setOf(device.platform))}; skipped on ${device.serial}"
            }
            // Items are listed in regression-list order taken from allAssigned, not in the order
            // given in assignments, so ["b", "a"] becomes ["a", "b"] when "a" comes first on the
            // list.
            perSerial[device.serial] = allAssigned.filter { it in runnable }.map { describeKey(it) }
        }

        // A device whose assigned items were all skipped leaves the plan. Its skip notes stay.
        val live = perSerial.filterValues { it.isNotEmpty() }
        if (live.isEmpty()) {
            // The notes are added so the refusal says why each item could not run.
            return PlanResult.Refused("Nothing assigned can run on its device. ${notes.joinToString("; ")}")
        }

        // The runnable set: the items any surviving device actually runs.
        val runnable = allAssigned.filter { key -> live.values.any { describeKey(key) in it } }
        val liveDevices = onlineDevices.filter { it.serial in live }
        return PlanResult.Ready(
            RunPlan(
                items = runnable,
                devices = liveDevices,
                mode = RunMode.fromAssignments(live),
            ),
            notes = notes,
        )
    }

    private fun resolveOnlineDevices(
        ids: List<String>,
        devices: List<ConnectedDevice>,
    ): DeviceSelection {
        val online = devices.filter { it.isOnline }
        // An empty list returns every online device, which may itself be empty. planRun checks for
        // that next.
        if (ids.isEmpty()) return DeviceSelection.Devices(online)
        val bySerial = online.associateBy { it.serial }
        val unknown = ids.filter { it !in bySerial }
        if (unknown.isNotEmpty()) {
            return DeviceSelection.Missing(
                "Not online: ${unknown.joinToString()}. Online: ${
                    online.joinToString { it.serial }.ifEmpty { "none" }
                }. Call list_devices.",
            )
        }
        // Duplicate serials are dropped and the order of ids is kept. Every id is online at this
        // point, so mapNotNull drops nothing.
        return DeviceSelection.Devices(ids.distinct().mapNotNull { bySerial[it] })
    }

    /**
     * Orders [items] by their place in the regression list; items not on it go
     * last, keeping their given order.
     */
    private fun sortItems(
        items: List<Pair<RefKind, String>>,
        project: RegressionProject,
    ): List<Pair<RefKind, String>> {
        val order = project.items.withIndex().associate { (i, item) ->
            (item.type to item.itemId) to i
        }
        // Unlisted items get Int.MAX_VALUE and tie with one another. The index tiebreak keeps
        // their given order. With list order [A, B], input [X, B, Y, A] gives [A, B, X, Y].
        return items.withIndex()
            .sortedWith(
                compareBy<IndexedValue<Pair<RefKind, String>>>(
                    { order[it.value] ?: Int.MAX_VALUE },
                    { it.index },
                ),
            )
            .map { it.value }
    }

    private fun findItem(
        id: String,
        project: RegressionProject,
    ): Pair<RefKind, String>? {
        // Scenarios are checked first, so an id shared by a scenario and a chain resolves to the
        // scenario.
        if (project.scenarios.any { it.id == id }) return RefKind.SCENARIO to id
        if (project.chains.any { it.id == id }) return RefKind.CHAIN to id
        return null
    }

    /** Device selection after resolving MCP serial ids against the live device list. */
    private sealed interface DeviceSelection {
        /** Online devices chosen for the run. */
        data class Devices(val devices: List<ConnectedDevice>) : DeviceSelection
        /** A requested serial was not online; [message] tells the assistant what to check. */
        data class Missing(val message: String) : DeviceSelection
    }

    private fun missingItemMessage(id: String): String =
        "No scenario or chain '$id'. Call get_project_structure."

    private fun describePlatforms(platforms: Set<DevicePlatform>): String =
        platforms.sorted().joinToString(" or ") { if (it == DevicePlatform.IOS) "iOS" else "Android" }

    /** Key under which an item’s platforms are looked up. */
    private fun describeKey(item: Pair<RefKind, String>): String =
        ActiveRun.describe(item.first, item.second)
}
