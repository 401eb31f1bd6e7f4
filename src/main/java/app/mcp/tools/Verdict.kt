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
    FORWARD_MISMATCH("Forward points at another port"),
}
