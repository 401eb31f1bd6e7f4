package app.mcp.tools

import ge.devtool.app.util.AdbCommandRunner
import kotlin.time.Duration.Companion.seconds
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/** Reads a [DeviceState] from an online device through adb and HTTP probes of the in-app SDK. */
class DeviceStateBuilder {
    /**
     * Reads the state of [appId] on [serial]. [forwardPort] / [devicePort] are the runs' forward
     * (host / device side), when a run attached; [inAppWired] says runs use the in-app SDK;
     * [deviceHasForward] says adb can list forwards for the device.
     */
    fun build(
        serial: String,
        appId: String,
        inAppWired: Boolean,
        forwardPort: Int?,
        deviceHasForward: Boolean,
        devicePort: Int?,
    ): DeviceState {
        fun shell(vararg args: String) = AdbCommandRunner.run(serial, 10.seconds, "shell", *args).getOrNull()
        val pids = shell("pidof", appId)?.trim()?.split(Regex("\\s+"))?.mapNotNull { it.toIntOrNull() }.orEmpty()
        val bound = shell("run-as", appId, "cat", "files/devtool-sdk-port")?.trim()?.toIntOrNull()
        val assigned = ForwardRun.assignedPort(serial, appId)
        val dump = SerialDriver(serial).dump()
        return DeviceState(
            serial = serial,
            appId = appId,
            online = true,
            pids = pids,
            installed = shell("pm", "list", "packages", appId)?.lines()?.any { it.trim() == "package:$appId" } == true,
            assignedPort = assigned,
            boundPort = bound,
            adbForwards = if (!deviceHasForward) null else AdbCommandRunner.run(serial, 10.seconds, "forward", "--list")
                .getOrNull()?.lines()?.filter { it.startsWith("$serial ") },
            listeningPorts = pids.firstOrNull()?.let { pid ->
                shell("cat", "/proc/$pid/status", "/proc/$pid/net/tcp", "/proc/$pid/net/tcp6")?.let(::listening)
            },
            probes = listOfNotNull(
                forwardPort?.let { probe(ForwardChecks.FORWARD_PROBE, it) },
                (bound ?: assigned)?.let { directProbe(serial, it) },
            ),
            dumpNodes = dump.getOrNull()?.let { runCatching { HierarchyParser.parse(it).nodes.size }.getOrNull() },
            dumpError = dump.exceptionOrNull()?.message,
            devicePort = devicePort,
            forwardHostPort = forwardPort,
            inAppWired = inAppWired,
        )
    }

    /** Listening TCP ports of the uid in a `/proc/<pid>/status` followed by its `net/tcp` tables. */
    private fun listening(text: String): List<Int>? {
        val uid = Regex("""Uid:\s+(\d+)""").find(text)?.groupValues?.get(1) ?: return null
        return text.lines().map { it.trim().split(Regex("\\s+")) }
            .filter { it.size > 7 && it[3] == "0A" && it[7] == uid }
            .mapNotNull { it[1].substringAfterLast(':').toIntOrNull(16) }.distinct()
    }

    /** GET /status of the SDK through the forward at [hostPort]. */
    private fun probe(code: String, hostPort: Int): ProbeResult {
        val answer = runCatching { sdkRequest(hostPort, "/status") }.getOrElse { return ProbeResult(code) }
        val json = runCatching { Json.parseToJsonElement(answer).jsonObject }.getOrElse { return ProbeResult(code, answer) }
        fun JsonObject.text(key: String) = this[key]?.jsonPrimitive?.contentOrNull
        return ProbeResult(
            code, answer,
            ProbeResult.App(
                pkg = json.text("package"),
                sdk = json.text("sdk"),
                port = json["port"]?.jsonPrimitive?.intOrNull,
                activity = json.text("activity"),
                a11yConnected = json["a11yConnected"]?.jsonPrimitive?.booleanOrNull,
            ),
        )
    }

    /** A probe of the SDK's own [port], through a forward set for it alone and removed afterwards. */
    private fun directProbe(serial: String, port: Int): ProbeResult {
        val host = AdbCommandRunner.run(serial, 10.seconds, "forward", "tcp:0", "tcp:$port").getOrNull()?.trim()?.toIntOrNull()
            ?: return ProbeResult(ForwardChecks.DIRECT_PROBE, "adb forward to port $port failed")
        return try {
            probe(ForwardChecks.DIRECT_PROBE, host)
        } finally {
            AdbCommandRunner.run(serial, 10.seconds, "forward", "--remove", "tcp:$host")
        }
    }
}
