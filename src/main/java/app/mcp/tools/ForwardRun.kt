package app.mcp.tools

import ge.devtool.app.util.AdbCommandRunner
import java.net.HttpURLConnection
import java.net.URI
import java.time.LocalTime
import java.time.temporal.ChronoUnit
import java.util.concurrent.ConcurrentHashMap
import kotlin.time.Duration.Companion.seconds

/**
 * The runs' connection to one app's in-app SDK on one device, through an `adb forward` from
 * [hostPort] on this computer to [devicePort], the port the SDK listens on in the device.
 */
interface ForwardRun {
    /** Recent connection events of this run connection (attach, forward set, re-set, failures), oldest first. */
    fun processes(): List<String>

    /** The host side of the forward: the port on this computer. */
    fun hostPort(): Int

    /** The device side of the forward: the SDK's port on the device. */
    fun devicePort(): Int

    /** Whether the forward stands: ATTACHING, ALREADY_SET, DROPPED (missing from `adb forward --list`) or FAILED (unreadable). */
    fun forwardState(): ForwardState

    /** Re-issues `adb forward` from [hostPort] toward device port [port]; true when it took. */
    fun canForward(port: Int): Boolean

    companion object {
        private val runs = ConcurrentHashMap<Pair<String, String>, AdbForward>()

        /** The run connection of [appId] on [serial], or null when no run attached. */
        fun find(serial: String, appId: String): ForwardRun? = runs[serial to appId]

        /**
         * Attaches the runs to [appId]'s in-app SDK on [serial]: forwards a free host port to the
         * SDK's port from the device's port map. Null when the app has no port there.
         */
        fun attach(serial: String, appId: String): ForwardRun? {
            val port = assignedPort(serial, appId) ?: return null
            runs[serial to appId]?.let { old -> AdbCommandRunner.run(serial, 10.seconds, "forward", "--remove", "tcp:${old.hostPort()}") }
            val run = AdbForward(serial, port)
            runs[serial to appId] = run
            run.open()
            return run
        }

        /** The SDK port the device's port map (`/data/local/tmp/devtool-sdk-ports`, lines `<package> <port>`) gives [appId]. */
        fun assignedPort(serial: String, appId: String): Int? =
            AdbCommandRunner.run(serial, 10.seconds, "shell", "cat", PORT_MAP).getOrNull()?.lines()
                ?.map { it.trim().split(Regex("\\s+")) }
                ?.firstOrNull { it.size == 2 && it[0] == appId }?.get(1)?.toIntOrNull()

        private const val PORT_MAP = "/data/local/tmp/devtool-sdk-ports"
    }
}

/** The one [ForwardRun]: a forward that adb sets from a host port it picks. */
private class AdbForward(val serial: String, @Volatile var device: Int) : ForwardRun {
    @Volatile private var host = 0
    @Volatile private var attaching = true
    private val events = mutableListOf<String>()

    /** Sets the forward from a free host port (`adb forward tcp:0`, which prints the port). */
    fun open() {
        AdbCommandRunner.run(serial, 10.seconds, "forward", "tcp:0", "tcp:$device")
            .onSuccess { host = it.trim().toIntOrNull() ?: 0; event("attached: forward tcp:$host -> device port $device") }
            .onFailure { event("attach failed: ${it.message}") }
        attaching = false
    }

    override fun processes(): List<String> = synchronized(events) { events.toList() }

    override fun hostPort(): Int = host

    override fun devicePort(): Int = device

    override fun forwardState(): ForwardState = when {
        attaching -> ForwardState.ATTACHING
        else -> AdbCommandRunner.run(serial, 10.seconds, "forward", "--list").fold(
            { list -> if (list.lines().any { it.trim() == "$serial tcp:$host tcp:$device" }) ForwardState.ALREADY_SET else ForwardState.DROPPED },
            { ForwardState.FAILED },
        )
    }

    override fun canForward(port: Int): Boolean {
        val set = host != 0 && AdbCommandRunner.run(serial, 10.seconds, "forward", "tcp:$host", "tcp:$port").isSuccess
        if (set) device = port
        event(if (set) "forward set again: tcp:$host -> device port $port" else "couldn't set forward tcp:$host -> device port $port")
        return set
    }

    private fun event(text: String) = synchronized(events) {
        events += "${LocalTime.now().truncatedTo(ChronoUnit.SECONDS)} $text"
        if (events.size > 20) events.removeAt(0)
    }
}

/** GET [path] from the in-app SDK through the forward at [hostPort] on this computer; the body, or throws. */
internal fun sdkRequest(hostPort: Int, path: String): String {
    val connection = URI("http://localhost:$hostPort$path").toURL().openConnection() as HttpURLConnection
    connection.connectTimeout = 3000
    connection.readTimeout = 5000
    return try {
        connection.inputStream.use { it.readBytes().decodeToString() }
    } finally {
        connection.disconnect()
    }
}
