package app.mcp.tools

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** Renders the device report `check_driver` returns, and adds the next-step hint to any tool error. */
internal object ReportFormatter {
    /** Error fragments that mean an intercepting dialog couldn't be closed. */
    private val dismissFailureMarkers = listOf(
        "Back didn't close it",
        "it can't be dismissed",
        "dismissing didn't close it",
    )

    /**
     * The next step for a dialog intercepting the tap, or null for any other error. If the error
     * says the dialog couldn't be closed, the hint says to answer it or report the bug; otherwise
     * it points the agent at dismissInterruptingDialogs.
     */
    private fun dismissHintFor(error: String): String? {
        // Only dialog-interception errors get a dialog hint; anything else returns null so the
        // next source is tried.
        if (!error.contains("was intercepted by a dialog showing")) return null
        // Any one failure marker picks the "couldn't close it" hint over the wrap-in-dismiss hint.
        return if (dismissFailureMarkers.any { error.contains(it) }) {
            "With dismissInterruptingDialogs on, the dialog that intercepted the step's tap wasn't " +
                "closed (Back on Android, the in-app SDK's dismiss on iOS): it can't be dismissed " +
                "(often an error or a confirmation the test must answer). Look at the screenshot: " +
                "answer it with a plain step if it is part of the flow, or report the app or backend " +
                "bug if it is an error (check get_network_logs)."
        } else {
            "A dialog intercepted the tap. If it's a promo/tutorial the test can't control, wrap the " +
                "steps where it can appear in dismissInterruptingDialogs(true) … " +
                "dismissInterruptingDialogs(false); if it's an error or a question the flow must " +
                "answer, answer it with a plain step or report the app/backend bug (check get_network_logs)."
        }
    }

    /**
     * Adds a `hint` pointing at the next step. The hint comes from the screen hierarchy parsed
     * from the result's text, else from [dismissHintFor], else the check_driver hint for
     * "no hierarchy was read". Returns the result unchanged when no hint applies.
     */
    fun withHint(json: JsonObject): JsonObject {
        // The whole object is serialized, so markers and hierarchy text are found in any field.
        val text = json.toString()
        // Priority: a parsed hierarchy hint, then the dialog hint, then the no-hierarchy hint.
        val hint = ScreenHierarchy.parse(text)?.hint
            ?: dismissHintFor(text)
            ?: if ("no hierarchy was read" in text) {
                "No screen hierarchy was read, so the run driver likely couldn't reach the app. " +
                    "Call check_driver before changing the flow."
            } else {
                // Returns from withHint itself, so a result with no applicable hint is handed back
                // as is.
                return json
            }
        // Map plus replaces any existing "hint" value instead of adding a second one.
        return JsonObject(json + ("hint" to JsonPrimitive(hint)))
    }

    /**
     * Formats [device] and its run driver's [verdict] as the multi-line reply `check_driver`
     * returns. [extra] optionally inserts one line before "Driver". The app lines are skipped
     * when the device is offline; otherwise the last ten [connectionEvents] and the [driverLog]
     * close the report.
     */
    fun buildReport(
        device: DeviceState,
        verdict: Verdict,
        driver: DriverKind,
        extra: String?,
        driverLog: List<String>,
        connectionEvents: List<String>,
    ): String = buildString {
        val location = verdict.hierarchy?.let { " ($it)" } ?: ""
        appendLine("Verdict: ${verdict.status.label}$location. ${verdict.detail}")
        appendLine("What to do: ${verdict.nextStep}")
        extra?.let { appendLine(it) }
        appendLine("Driver for runs: ${driverName(driver)}")
        appendLine("Device: ${device.serial}, ${if (device.online) "online" else "offline"}")
        // An offline device ends the report at the Device line, with no events or driver log.
        if (device.online) {
            val pids = device.pids.joinToString().ifEmpty { "not running" }
            val installed = if (device.installed) "installed" else "not installed"
            appendLine("App: ${device.appId}, $installed, pid $pids")
            val assigned = device.assignedPort ?: "none (no port map entry)"
            val bound = device.boundPort ?: "unknown (run-as unavailable)"
            appendLine("SDK port: assigned $assigned, bound $bound")
            appendLine("Runs' forward: ${forwardSummary(device)}")
            // Null means the forwards couldn't be read and an empty list means there are none, so
            // the two render differently.
            appendLine("adb forwards: ${device.adbForwards?.joinToString("; ")?.ifEmpty { "none" } ?: "unreadable"}")
            val listening = device.listeningPorts?.sorted()?.joinToString()?.ifEmpty { "none" } ?: "unreadable"
            appendLine("Listening ports: $listening")
            appendLine("Probes: ${device.probes.joinToString("; ") { it.describe() }.ifEmpty { "none" }}")
            device.dumpNodes?.let { appendLine("Dump: $it nodes") }
            device.dumpError?.let { appendLine("Dump failed: $it") }
            // Only the last ten events are kept, while the driver log is shown in full.
            appendSection("Recent connection events:", connectionEvents.takeLast(10))
            // The block's trailing newline is trimmed after buildString.
            appendSection("Recent driver log:", driverLog)
        }
    }.trimEnd()

    /** Appends [title] and its two-space-indented [lines], or nothing at all when [lines] is empty. */
    private fun StringBuilder.appendSection(title: String, lines: List<String>) {
        if (lines.isEmpty()) return
        appendLine(title)
        lines.forEach { appendLine("  $it") }
    }

    /** Renders the runs' forward, flagging a target that is missing from the adb forwards. */
    private fun forwardSummary(device: DeviceState): String {
        // A null device port means no run has attached, so there is no forward to describe.
        val port = device.devicePort ?: return "none yet (no run attached)"
        // The host part is left out when the host port is unknown.
        val host = device.forwardHostPort?.let { "tcp:$it -> " }.orEmpty()
        val missing = if (ForwardChecks.missingFromForwards(device)) " (missing from adb forwards)" else ""
        return "${host}device port $port$missing"
    }

    /**
     * With no else branch, a new DriverKind needs a name here or this when stops compiling.
     */
    private fun driverName(kind: DriverKind): String = when (kind) {
        DriverKind.IN_APP_SDK -> "In-app SDK"
        DriverKind.UI_AUTOMATOR -> "UIAutomator"
    }

    private fun ProbeResult.describe(): String {
        // Without app info, only the probe's code and raw answer, or "no answer", are shown.
        val info = app ?: return "$code: ${answer ?: "no answer"}"
        return "$code: ${info.pkg ?: "unknown package"}, SDK ${info.sdk ?: "?"}, " +
            "port ${info.port ?: "?"}, activity ${info.activity ?: "none"}, " +
            "a11yConnected ${info.a11yConnected ?: "?"}"
    }
}
