package app.mcp.tools

/** Applies a saved preset's split to the online device targets. */
object RunSplitter {
    /**
     * Matches [preset]'s devices (by serial, or "any N" of a platform) against the online
     * [targets]; refuses when a device it names is not there.
     */
    fun split(preset: RunPreset, targets: List<DeviceTarget>): SplitResult = TODO("runs")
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
