package app.mcp.tools

import ge.devtool.app.mcp.McpServer
import ge.devtool.app.plugin.api.mcp.McpToolTier
import ge.devtool.app.storage.AuditLog
import ge.devtool.app.ui.MainWindow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * The user's consent to ui_* actions on the program's window, shown in a banner the user can stop,
 * and their audit trail.
 */
object ActionSession {
    private enum class Phase { NONE, ON, STOPPED }

    @Volatile
    private var phase = Phase.NONE
    private val shown = MutableStateFlow<String?>(null)
    private val asking = Mutex()

    /** What the banner shows while a session is on: the current step's reason; null hides it. */
    val banner: StateFlow<String?> = shown.asStateFlow()

    /**
     * Waits for the session; the first action asks the user to allow one. True when a session is on.
     * Where the MCP settings let every tier run unasked, a first session starts without asking; after
     * the user pressed Stop, the next action always asks.
     */
    suspend fun awaitSession(): Boolean = asking.withLock {
        if (phase == Phase.ON) return true
        val allowed = (phase == Phase.NONE && McpServer.unaskedTier() == McpToolTier.DESTRUCTIVE) ||
            MainWindow.askAllow(
                "An AI agent wants to use Dev Scenario's window. Each step shows its reason in a banner, and Stop ends the session.",
                "Agent session",
            )
        if (allowed) {
            phase = Phase.ON
            shown.value = "An agent is using this window."
        }
        allowed
    }

    /** Whether the session is still on (the user can stop it from the banner). */
    fun isActive(): Boolean = phase == Phase.ON

    /** Shows [reason] in the banner; a refusal text, or null when the step may go ahead. */
    fun checkReason(reason: String): String? {
        if (!isActive()) return STOPPED
        shown.value = reason
        return null
    }

    /** Awaits an allowed session for a settings step with [reason]; a refusal text, or null. */
    suspend fun check(reason: String): String? = if (awaitSession()) checkReason(reason) else STOPPED

    /** The banner's Stop: ends the session; the next step asks the user again. */
    fun stop() {
        phase = Phase.STOPPED
        shown.value = null
        AuditLog.log("USER", "ui_stop", null, detail = "stopped the agent session")
    }

    /** A new window starts with no session. */
    fun reset() {
        phase = Phase.NONE
        shown.value = null
    }

    private const val STOPPED = "The user stopped the session. Ask before using Dev Scenario's UI again."

    /** Writes one action step to the audit log; a refused step has [outcome] "REFUSED: ...". */
    fun log(tool: String, target: String?, reason: String, outcome: String? = null) {
        AuditLog.log("MCP", "ui_$tool", target, detail = listOfNotNull("reason: $reason", outcome).joinToString("; "))
    }

    /** Writes one settings step ([kind] window, simulate, plan, gates, preset) to the audit log. */
    fun record(kind: String, detail: String, reason: String) {
        AuditLog.log("MCP", "ui_$kind", detail.ifEmpty { null }, detail = "reason: $reason")
    }
}
