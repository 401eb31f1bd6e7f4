package app.mcp.tools

/** Judges a [DeviceState]: the verdict check_driver reports, and forward consistency. */
object ForwardChecks {
    /** The verdict for [state]. */
    fun verdict(state: DeviceState): Verdict = TODO("devices")

    /** True when the runs' forward is not among the readable adb forwards. */
    fun missingFromForwards(state: DeviceState): Boolean = TODO("devices")
}
