package app.mcp.tools

/**
 * check_driver's verdict: what is wrong ([code], shown by its label), [detail], [nextStep], the
 * [hierarchy] source if any, and the device port a fix would point the forward to.
 */
data class Verdict(
    val code: VerdictCode,
    val detail: String,
    val nextStep: String,
    val hierarchy: String? = null,
    private val fixPort: Int? = null,
) {
    /** The status line's subject (= [code]). */
    val status: VerdictCode get() = code

    /** The device port a fix would point the forward to, or null when there is nothing to fix. */
    fun port(): Int? = fixPort
}

/** The kinds of check_driver verdict, each with the label the report shows. */
enum class VerdictCode(val label: String) {
    HEALTHY("Driver connected"),
    DEVICE_OFFLINE("Device offline"),
    APP_NOT_INSTALLED("App not installed"),
    APP_NOT_RUNNING("App not running"),
    NO_SDK("No in-app SDK port"),
    NO_RUN_ATTACHED("No run attached"),
    FORWARD_MISMATCH("Forward doesn't reach the SDK's port"),
    WRONG_APP("Forward reaches another app"),
    SDK_SILENT("In-app SDK not answering"),
    SDK_BLIND("In-app SDK without accessibility"),
    DUMP_FAILED("UIAutomator dump failed"),
    DUMP_EMPTY("Empty hierarchy"),
}
