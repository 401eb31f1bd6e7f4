package ge.devtool.app.storage

import java.time.Instant

/**
 * The audit log: one timestamped line per change an actor (the user, "MCP") made, appended to
 * `audit.log` in [AppHome]. Callers name the free text `detail`, `details`, `message` or `items`.
 */
object AuditLog {
    @Synchronized
    fun log(
        actor: String,
        action: String,
        target: String? = null,
        detail: String? = null,
        details: String? = null,
        message: String? = null,
        items: String? = null,
    ) {
        val text = listOfNotNull(target, detail, details, message, items).joinToString(" ")
        AppHome.file("audit.log").appendText("${Instant.now()} $actor $action $text".trimEnd() + "\n")
    }
}
