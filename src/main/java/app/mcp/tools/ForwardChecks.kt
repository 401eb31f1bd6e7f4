/*
 * Turns a DeviceState snapshot into one Verdict (code, message, fix hint) by checking in a fixed
 * order: device online, app installed, then either the uiautomator dump or the in-app SDK path. On
 * the SDK path it picks the SDK's port, finds the forward and direct probes by their code, and
 * compares them with the runs' forward and the adb forward list. The first failed check returns,
 * so a state reaches HEALTHY only after passing every check before it.
 */
package app.mcp.tools

/** Judges a [DeviceState]: the verdict check_driver reports, and forward consistency. */
object ForwardChecks {
    /** [ProbeResult.code] of the probe through the runs' forward, and of the one straight to the SDK's port. */
    const val FORWARD_PROBE = "through the runs' forward"
    const val DIRECT_PROBE = "direct"

    /** The verdict for [state]: the first problem in the order a run meets them, else HEALTHY. */
    fun verdict(state: DeviceState): Verdict = with(state) {
        if (!online) {
            return Verdict(VerdictCode.DEVICE_OFFLINE, "$serial is not online.", "Connect it (adb devices must list it as \"device\") and select it in Dev Scenario.")
        }
        if (!installed) return Verdict(VerdictCode.APP_NOT_INSTALLED, "$appId is not installed on $serial.", "Install the app, then run again.")
        if (!inAppWired) {
            // Without the in-app wiring only the dump is judged: a dump error wins over an empty
            // dump, and a null node count with no error still counts as HEALTHY, shown as "?".
            return when {
                dumpError != null -> Verdict(VerdictCode.DUMP_FAILED, "uiautomator dump failed: $dumpError.", "Wake and unlock the screen; close any other UI automation that holds the device.")
                dumpNodes == 0 -> Verdict(VerdictCode.DUMP_EMPTY, "The uiautomator dump holds no element.", "Look at get_screen's screenshot: a secure or blank window shows no hierarchy.")
                else -> Verdict(VerdictCode.HEALTHY, "UIAutomator reads ${dumpNodes ?: "?"} elements.", "Nothing to fix: compare the missed step with get_screen and find_elements.", "uiautomator dump")
            }
        }
        if (pids.isEmpty()) return Verdict(VerdictCode.APP_NOT_RUNNING, "$appId is not running, so its in-app SDK isn't listening.", "Start a run (it starts the app), then call check_driver again.")
        val forward = probes.firstOrNull { it.code == FORWARD_PROBE }
        val direct = probes.firstOrNull { it.code == DIRECT_PROBE }?.app
        // The port the SDK bound wins, then the port the direct probe's app reports, then the
        // port-map entry; e.g. boundPort null, direct 7001, assigned 7000 gives 7001.
        val sdkPort = boundPort ?: direct?.port ?: assignedPort
        if (sdkPort == null) {
            return Verdict(VerdictCode.NO_SDK, "$appId has no in-app SDK port (no port map entry, none bound).", "Add the in-app SDK to the app (see sdk_setup), or set runDriver to UI_AUTOMATOR.")
        }
        if (devicePort == null) {
            return Verdict(VerdictCode.NO_RUN_ATTACHED, "No run has attached to $appId's SDK (device port $sdkPort) yet.", "Runs attach when they start the app: run a flow, then call check_driver if it reads no hierarchy.")
        }
        // A forward probe answered by another package means the forward reaches the wrong app;
        // fixPort is set only when the SDK port differs from devicePort.
        val other = forward?.app?.pkg?.takeIf { it != appId }
        if (other != null) {
            return Verdict(VerdictCode.WRONG_APP, "The runs' forward to device port $devicePort reaches $other's SDK, not $appId's (port $sdkPort).", fixStep(), fixPort = sdkPort.takeIf { it != devicePort })
        }
        // Runs before the port comparison, so a dropped forward is reported even when the ports
        // agree.
        if (missingFromForwards(state)) {
            return Verdict(VerdictCode.FORWARD_MISMATCH, "adb dropped the runs' forward to device port $devicePort: it is missing from adb forwards.", fixStep(), fixPort = sdkPort)
        }
        if (sdkPort != devicePort) {
            return Verdict(VerdictCode.FORWARD_MISMATCH, "The runs' forward points at device port $devicePort, but the SDK listens on $sdkPort.", fixStep(), fixPort = sdkPort)
        }
        // No forward probe, or one without app status, counts as silent.
        val app = forward?.app
            ?: return Verdict(VerdictCode.SDK_SILENT, "The forward to device port $devicePort is set, but the SDK gave no status through it.", "Restart the app; if it stays silent, look at the app's log for in-app SDK errors.")
        // Only an explicit false fails here; a null a11yConnected passes on to HEALTHY.
        if (app.a11yConnected == false) {
            return Verdict(VerdictCode.SDK_BLIND, "The SDK answers, but its accessibility connection is off, so it reads no hierarchy.", "Turn the app's accessibility service back on (or restart the app), then run again.")
        }
        Verdict(VerdictCode.HEALTHY, "The in-app SDK (version ${app.sdk ?: "?"}) of $appId answers through the runs' forward (device port $devicePort).", "Nothing to fix: compare the missed step with get_screen and find_elements.", "in-app SDK")
    }

    /** True when the runs' forward is not among the readable adb forwards. */
    fun missingFromForwards(state: DeviceState): Boolean {
        // With no run attached there is no forward to miss.
        val port = state.devicePort ?: return false
        val host = state.forwardHostPort?.let { "tcp:$it" }
        // A line reads "serial tcp:host tcp:device": its last word must be the device port, and
        // its second the host port when known; e.g. port 7000, host 5123 matches "X tcp:5123
        // tcp:7000". A null list gives false.
        return state.adbForwards?.none { line ->
            val words = line.trim().split(Regex("\\s+"))
            words.lastOrNull() == "tcp:$port" && (host == null || words.getOrNull(1) == host)
        } ?: false
    }

    private fun fixStep() = "Call check_driver with fix: true to point the runs' forward at the SDK's port."
}
