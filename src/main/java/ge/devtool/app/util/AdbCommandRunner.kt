package ge.devtool.app.util

import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds

/**
 * Runs the `adb` program against one device (`adb -s <serial> ...`). The program is the system
 * property `devtool.adb`, else `adb` on PATH.
 */
object AdbCommandRunner {
    private val DEFAULT_TIMEOUT = 30.seconds

    /** Runs `adb -s [serial] [args]`; its stdout, or a failure on a non-zero exit, timeout or start failure. */
    fun run(serial: String, timeout: Duration, vararg args: String): Result<String> =
        execute(serial, args.toList(), timeout).mapCatching { it.successOrThrow(args).decodeToString() }

    /** The raw stdout of `adb -s [serial] exec-out [args]` (binary-safe, e.g. a PNG from screencap). */
    fun outputBytes(serial: String, vararg args: String, timeout: Duration = DEFAULT_TIMEOUT): Result<ByteArray> =
        execute(serial, listOf("exec-out") + args, timeout).mapCatching { it.successOrThrow(args) }

    /** The stdout of `adb [args]` for the adb server itself, no device named (e.g. `devices -l`). */
    fun host(timeout: Duration, vararg args: String): Result<String> =
        execute(null, args.toList(), timeout).mapCatching { it.successOrThrow(args).decodeToString() }

    /** One finished adb process. */
    private class Outcome(val exitCode: Int, val stdout: ByteArray, val stderr: String) {
        fun successOrThrow(args: Array<out String>): ByteArray =
            if (exitCode == 0) stdout
            else throw IOException("adb ${args.joinToString(" ")} exited with $exitCode: ${stderr.trim()}")
    }

    private fun execute(serial: String?, args: List<String>, timeout: Duration): Result<Outcome> = runCatching {
        val adb = System.getProperty("devtool.adb")?.takeIf { it.isNotBlank() } ?: "adb"
        val process = ProcessBuilder(listOf(adb) + (serial?.let { listOf("-s", it) } ?: emptyList()) + args).start()
        process.outputStream.close()
        // Both streams are drained on their own threads so a full pipe never stalls the process.
        var stdout = ByteArray(0)
        var stderr = ByteArray(0)
        val readers = listOf(
            thread(isDaemon = true) { stdout = process.inputStream.readBytes() },
            thread(isDaemon = true) { stderr = process.errorStream.readBytes() },
        )
        if (!process.waitFor(timeout.inWholeMilliseconds, TimeUnit.MILLISECONDS)) {
            process.destroyForcibly()
            throw IOException("adb ${args.joinToString(" ")} timed out after $timeout")
        }
        readers.forEach { it.join() }
        Outcome(process.exitValue(), stdout, stderr.decodeToString())
    }
}
