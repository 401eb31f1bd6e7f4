package app.mcp.tools

import ge.devtool.app.storage.AuditLog

/**
 * The user's consent to ui_* actions on the program's window, shown in a banner the user can stop,
 * and their audit trail. Also named SessionAudit.
 */
object ActionSession {
    /** Waits for the session; the first action asks the user to allow one. True when a session is on. */
    suspend fun awaitSession(): Boolean = TODO("desktop UI")

    /** Whether the session is still on (the user can stop it from the banner). */
    fun isActive(): Boolean = TODO("desktop UI")

    /** Shows [reason] in the banner; a refusal text, or null when the step may go ahead. */
    fun checkReason(reason: String): String? = TODO("desktop UI")

    /** Awaits an allowed session for a settings step with [reason]; a refusal text, or null. */
    suspend fun check(reason: String): String? = TODO("desktop UI")

    /** Writes one action step to the audit log; a refused step has [outcome] "REFUSED: ...". */
    fun log(tool: String, target: String?, reason: String, outcome: String? = null) {
        AuditLog.log("MCP", "ui_$tool", target, detail = listOfNotNull("reason: $reason", outcome).joinToString("; "))
    }

    /** Writes one settings step ([kind] window, simulate, plan, gates, preset) to the audit log. */
    fun record(kind: String, detail: String, reason: String) {
        AuditLog.log("MCP", "ui_$kind", detail.ifEmpty { null }, detail = "reason: $reason")
    }
}

/** ui_window and the dev-build tools name the [ActionSession] so. */
typealias SessionAudit = ActionSession
