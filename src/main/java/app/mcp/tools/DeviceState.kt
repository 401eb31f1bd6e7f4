package app.mcp.tools

/**
 * What check_driver read of one device and app: processes, the in-app SDK's ports, adb forwards,
 * probes and the uiautomator dump. An offline device has only [serial], [appId] and [online].
 */
data class DeviceState(
    val serial: String,
    val appId: String,
    val online: Boolean,
    val pids: List<Int> = emptyList(),
    val installed: Boolean = false,
    /** The port the SDK's port map assigns the app, or null without an entry. */
    val assignedPort: Int? = null,
    /** The port the SDK actually listens on, or null when run-as can't tell. */
    val boundPort: Int? = null,
    /** `adb forward --list` lines; null when unreadable. */
    val adbForwards: List<String>? = null,
    /** The app's listening TCP ports; null when unreadable. */
    val listeningPorts: List<Int>? = null,
    val probes: List<ProbeResult> = emptyList(),
    /** Node count of a uiautomator dump, or null when none was taken. */
    val dumpNodes: Int? = null,
    val dumpError: String? = null,
    /** The device port of the runs' forward, or null when no run attached. */
    val devicePort: Int? = null,
    /** The host port of the runs' forward, or null when unknown. */
    val forwardHostPort: Int? = null,
    /** True when runs read the screen through the in-app SDK, false for UIAutomator. */
    val inAppWired: Boolean = true,
)

/** One probe of the in-app SDK: its [code] (which probe), raw [answer], and the app it described. */
data class ProbeResult(val code: String, val answer: String? = null, val app: App? = null) {
    /** What the SDK said of its app. */
    data class App(
        val pkg: String? = null,
        val sdk: String? = null,
        val port: Int? = null,
        val activity: String? = null,
        val a11yConnected: Boolean? = null,
    )
}
