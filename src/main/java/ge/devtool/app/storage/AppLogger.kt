package ge.devtool.app.storage

import java.time.Instant

/** The app log, `app.log` in [AppHome]; never standard output, which MCP uses. */
object AppLogger {
    fun i(tag: String, msg: String) = write("I", tag, msg, null)

    fun w(tag: String, msg: String, error: Throwable? = null) = write("W", tag, msg, error)

    fun d(tag: String, msg: String, detail: Any? = null) = write("D", tag, msg, detail)

    /** The last [lines] lines of the log. */
    fun tail(lines: Int): String {
        val file = AppHome.file("app.log")
        return if (file.isFile) file.readLines().takeLast(lines).joinToString("\n") else ""
    }

    @Synchronized
    private fun write(level: String, tag: String, msg: String, detail: Any?) {
        val extra = when (detail) {
            null -> ""
            is Throwable -> " ${detail.stackTraceToString()}"
            else -> " $detail"
        }
        AppHome.file("app.log").appendText("${Instant.now()} $level/$tag: $msg$extra\n")
    }
}
