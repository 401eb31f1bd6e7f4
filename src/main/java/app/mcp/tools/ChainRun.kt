package app.mcp.tools

/**
 * One run of a saved chain: its [slots] (scenario ids, "chain::id" and unit refs) in order, each
 * slot's status, output and screenshot keyed by `SlotKeys.slotKeyFor(index, ref)`, and the report
 * root under which every slot's report folder lies. The `x()` functions are other forms callers use.
 */
data class ChainRun(
    val chainId: String,
    val name: String,
    val status: RunStatus,
    val startedAt: Long,
    val finishedAt: Long? = null,
    val slots: List<String> = emptyList(),
    val slotStatuses: Map<String, RunStatus> = emptyMap(),
    val outputs: Map<String, List<String>> = emptyMap(),
    val screenshots: Map<String, String> = emptyMap(),
    /** The folder holding one report folder per slot. */
    val reportDir: String? = null,
) {
    fun chainId(): String = chainId
    fun status(): RunStatus = status
    fun startedAt(): Long = startedAt
    fun slotKeys(): List<String> = slots
    fun slotStatuses(): Map<String, RunStatus> = slotStatuses
    fun outputs(): Map<String, List<String>> = outputs
    fun screenshots(): Map<String, String> = screenshots

    /** The report root ([reportDir]). */
    fun sourceKeys(): String? = reportDir
}
