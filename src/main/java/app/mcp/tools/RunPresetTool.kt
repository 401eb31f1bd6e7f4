/*
 * Builds the MCP tool that saves, renames or deletes run presets in the app's run preset store.
 * The handler trims `name`, finds any stored preset whose name matches it case-insensitively, and
 * dispatches on `action`. Delete and rename require that match, while save merges the given fields
 * over it. Saving checks its inputs through parseSplit and parseDevices, whose Result failures
 * become the tool's error text, then writes a RunPreset. Each successful change is recorded in
 * AuditLog.
 */
package app.mcp.tools

import ge.devtool.app.model.DevicePlatform
import ge.devtool.app.plugin.api.mcp.McpTool
import ge.devtool.app.plugin.api.mcp.McpToolResult
import ge.devtool.app.plugin.api.mcp.McpToolTier
import ge.devtool.app.storage.AuditLog
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.intOrNull

internal object RunPresetTool {
    fun createTool(appState: AppState): McpTool {
        return FlowMcpTools.newTool(
            "run_preset",
            "Save, rename or delete a run preset: where and how a suite runs (no scenarios: the suite decides those). `action` \"save\" creates the preset `name`, or changes it (only the fields given change), with `split` (same: every item on every device; balanced: one shared queue per platform; manual: each device's items are picked when it runs), `devices` (each {\"serial\"} for a specific device, its platform read from it when online, else give \"platform\"; or {\"platform\": \"android\"|\"ios\", \"any\": N} for any N online devices, which works on every computer and CI), `retries` (0-5), `failFast`, and `shared` (default true: saved in run-presets.json for the team and CI; false: kept on this computer). \"rename\" takes `newName`; \"delete\" removes it. list_run_presets shows them; run one with run_regression {preset}.",
            "{\"type\":\"object\",\"properties\":{\"action\":{\"type\":\"string\",\"enum\":[\"save\",\"rename\",\"delete\"]},\"name\":{\"type\":\"string\",\"minLength\":1},\"newName\":{\"type\":\"string\"},\"split\":{\"type\":\"string\",\"enum\":[\"same\",\"balanced\",\"manual\"]},\"devices\":{\"type\":\"array\",\"items\":{\"type\":\"object\",\"properties\":{\"serial\":{\"type\":\"string\"},\"platform\":{\"type\":\"string\",\"enum\":[\"android\",\"ios\"]},\"any\":{\"type\":\"integer\",\"minimum\":1,\"maximum\":9}},\"additionalProperties\":false}},\"retries\":{\"type\":\"integer\",\"minimum\":0,\"maximum\":5},\"failFast\":{\"type\":\"boolean\"},\"shared\":{\"type\":\"boolean\"}},\"required\":[\"action\",\"name\"],\"additionalProperties\":false}",
            McpToolTier.CONTROL
        ) { args ->
            val name = JsonArgs.getString(args, "name")?.trim()?.takeIf { it.isNotEmpty() }
                ?: return@newTool McpToolResult.error("`name` is required")
            val store = appState.runPresetStore
            // Preset names are matched case-insensitively.
            val existing = store.presets.value.firstOrNull { it.name.equals(name, ignoreCase = true) }
            when (JsonArgs.getString(args, "action")) {
                "delete" -> {
                    // Deleting a preset that doesn't exist is reported as an error rather than
                    // ignored.
                    if (existing == null) return@newTool McpToolResult.error("No preset '$name'.")
                    // The stored name is used, not the typed one, so "SMOKE" deletes the preset
                    // stored as "smoke".
                    store.delete(existing.name)
                    AuditLog.log("MCP", "run_preset", null, "delete $name")
                    McpToolResult.text("Deleted preset '${existing.name}'.")
                }
                "rename" -> {
                    if (existing == null) return@newTool McpToolResult.error("No preset '$name'.")
                    // A missing `newName` becomes an empty string here and is left for
                    // store.rename to reject.
                    val newName = JsonArgs.getString(args, "newName")?.trim().orEmpty()
                    // The preset being renamed is skipped, so renaming "smoke" to "Smoke" only
                    // changes its case instead of being rejected as a clash with itself.
                    if (store.presets.value.any { it.name != existing.name && it.name.equals(newName, ignoreCase = true) })
                        return@newTool McpToolResult.error("Another preset is named '$newName'.")
                    // Clashes were already caught above, so in practice a false result here comes
                    // from a blank new name.
                    if (!store.rename(existing.name, newName))
                        return@newTool McpToolResult.error("'$newName' is blank or another preset's name.")
                    AuditLog.log("MCP", "run_preset", null, "rename $name -> $newName")
                    McpToolResult.text("Renamed preset '${existing.name}' to '$newName'.")
                }
                "save" -> savePreset(appState, args, existing?.name ?: name, existing)
                else -> McpToolResult.error("`action` is save, rename or delete.")
            }
        }
    }

    // Fields missing from the arguments are taken from the existing preset, if any.
    private fun savePreset(appState: AppState, obj: JsonObject, name: String, existing: RunPreset?): McpToolResult {
        // The onFailure lambda returns from savePreset itself, so the first invalid field ends the
        // save with that field's message and nothing is stored.
        val split = parseSplit(JsonArgs.getString(obj, "split"), existing).fold(
            onSuccess = { it }, onFailure = { return McpToolResult.error(it.message.orEmpty()) }
        )
        val devices = parseDevices(appState, obj, existing).fold(
            onSuccess = { it }, onFailure = { return McpToolResult.error(it.message.orEmpty()) }
        )
        // A value that isn't an integer reads as null and is treated as if `retries` were left
        // out.
        val retriesValue = (obj["retries"] as? JsonPrimitive)?.intOrNull
        // The range is checked only when `retries` is given, because values taken from an existing
        // preset are not re-checked.
        if (retriesValue != null && retriesValue !in 0..5) return McpToolResult.error("`retries` is 0 to 5.")
        // Given 2 gives 2. If it is absent and the existing preset has 3, the result is 3. A new
        // preset without it gets 0.
        val retries = retriesValue ?: existing?.retries ?: 0
        val failFast = JsonArgs.getBoolean(obj, "failFast") ?: existing?.failFast ?: false
        // A new preset is shared unless `shared` is false.
        val shared = JsonArgs.getBoolean(obj, "shared") ?: existing?.shared ?: true
        val preset = RunPreset(name, split, devices, retries, failFast, shared)
        // The preset is saved under the existing preset's stored name when one matched, so a save
        // never creates a second preset differing only in case.
        appState.runPresetStore.save(preset)
        AuditLog.log("MCP", "run_preset", null, "save $name split=$split devices=${devices.size} shared=${preset.shared}")
        val where = if (preset.shared) "in run-presets.json (shared)" else "on this computer only"
        return McpToolResult.text(
            "Saved preset '$name' $where: ${split.name.lowercase()} on ${devices.joinToString(", ") { it.label() }}."
        )
    }

    private fun parseSplit(s: String?, existing: RunPreset?): Result<SplitMode> = when (s) {
        "same" -> Result.success(SplitMode.SAME)
        "balanced" -> Result.success(SplitMode.BALANCED)
        "manual" -> Result.success(SplitMode.MANUAL)
        // An omitted split keeps the existing preset's mode. Only a new preset must state it.
        null -> existing?.split?.let(Result.Companion::success)
            ?: Result.failure(IllegalArgumentException("`split` is required for a new preset."))
        else -> Result.failure(IllegalArgumentException("`split` is same, balanced or manual."))
    }

    private fun parseDevices(appState: AppState, obj: JsonObject, existing: RunPreset?): Result<List<DeviceTarget>> {
        // A malformed `devices` value fails here. A null list means the key was absent, and the
        // existing devices are kept.
        val objects = JsonArgs.getObjects(obj, "devices").getOrElse { return Result.failure(it) }
        // The first invalid entry aborts the whole list, so a preset is never saved with only some
        // of the given devices.
        val devices = objects?.map { parseDevice(appState, it).getOrElse { e -> return Result.failure(e) } }
            ?: existing?.devices.orEmpty()
        // An explicitly empty array is rejected too, as is a new preset that gives no devices.
        return if (devices.isEmpty()) Result.failure(IllegalArgumentException("`devices` needs at least one device."))
        else Result.success(devices)
    }

    // A device is either a serial (platform taken from the online device, else given) or a platform with a count.
    fun parseDevice(appState: AppState, obj: JsonObject): Result<DeviceTarget> {
        // A blank serial counts as no serial.
        val serial = JsonArgs.getString(obj, "serial")?.trim()?.takeIf { it.isNotEmpty() }
        val platform = when (JsonArgs.getString(obj, "platform")) {
            "android" -> DevicePlatform.ANDROID
            "ios" -> DevicePlatform.IOS
            null -> null
            else -> return Result.failure(IllegalArgumentException("platform is android or ios."))
        }
        val any = (obj["any"] as? JsonPrimitive)?.intOrNull
        // `any` only applies to platform targets, so a serial combined with a count is refused.
        if (serial != null && any != null)
            return Result.failure(IllegalArgumentException("A device has a serial or any, not both."))
        if (any != null && any !in 1..9)
            return Result.failure(IllegalArgumentException("`any` is 1 to 9."))
        if (serial == null) {
            if (platform == null) return Result.failure(
                IllegalArgumentException("A device needs a serial, or a platform with any.")
            )
            // A platform without `any` means one device, so {"platform": "ios"} targets any one
            // online iOS device.
            return Result.success(DeviceTarget.ofPlatform(platform, any ?: 1))
        }
        // Only devices connected right now are consulted, by exact serial.
        val device = appState.connected.value.firstOrNull { it.serial == serial }
        // An online device's own platform wins over the given one. An Android serial that is
        // online stays Android even if "ios" is passed. An offline serial needs `platform`.
        val resolved = device?.platform ?: platform ?: return Result.failure(
            IllegalArgumentException("'$serial' isn't online: give its platform.")
        )
        // The display name is null when the device is offline.
        return Result.success(DeviceTarget.ofSerial(resolved, serial, device?.displayName))
    }
}
