package app.mcp.tools

/** Applies a saved preset's split to the online device targets. */
object RunSplitter {
    /**
     * Matches [preset]'s devices (by serial, or "any N" of a platform) against the online
     * [targets]; refuses when a device it names is not there.
     */
    fun split(preset: RunPreset, targets: List<DeviceTarget>): SplitResult {
        val picked = mutableListOf<DeviceTarget>()
        val notes = mutableListOf<String>()
        // Named devices first, so an "any N" target never takes a device the preset names.
        for (wanted in preset.devices.filter { it.serial != null }) {
            val found = targets.firstOrNull { it.serial == wanted.serial }
                ?: return SplitResult.Refused("Preset \"${preset.name}\": ${wanted.label()} is not online. Call list_devices.")
            if (found !in picked) picked += found
        }
        for (wanted in preset.devices.filter { it.serial == null }) {
            val count = wanted.count ?: 1
            val free = targets.filter { it.platform == wanted.platform && it !in picked }.take(count)
            if (free.size < count) {
                return SplitResult.Refused(
                    "Preset \"${preset.name}\" needs ${wanted.label()}; ${free.size} more online. Call list_devices.",
                )
            }
            picked += free
            notes += "${wanted.label()}: ${free.joinToString { it.serial.orEmpty() }}"
        }
        if (picked.isEmpty()) return SplitResult.Refused("Preset \"${preset.name}\" names no devices.")
        return SplitResult.Ready(picked, preset.split, preset.retries, continueOnFailure = !preset.failFast, notes)
    }
}

/** A preset split: the devices picked and the preset's options, or why it can't run. */
sealed interface SplitResult {
    data class Ready(
        val targets: List<DeviceTarget>,
        val mode: SplitMode,
        val retries: Int,
        val continueOnFailure: Boolean,
        val notes: List<String>,
    ) : SplitResult

    data class Refused(val message: String) : SplitResult
}
