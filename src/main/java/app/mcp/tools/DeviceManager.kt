package app.mcp.tools

import ge.devtool.app.model.ConnectedDevice
import ge.devtool.app.model.DevicePlatform
import ge.devtool.app.storage.AppLogger
import ge.devtool.app.util.AdbCommandRunner
import java.lang.ref.WeakReference
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * The devices the host sees and the one selected for runs and device tools: ONE list and ONE
 * selection, reached under every name callers use (`devices`, `state()`, `deviceLists`, ...).
 * Android devices come from `adb devices -l`, iOS devices from `<devtool.ios> list` (one line per
 * device: UDID, online|offline, simulator|physical, name); the list is read at once and then
 * every [REFRESH_SECONDS] seconds while the program runs. When nothing is selected, or the
 * selected device is gone, the first online device is selected.
 */
class DeviceManager {
    private val deviceList = MutableStateFlow<List<ConnectedDevice>>(emptyList())
    private val selection = MutableStateFlow<ConnectedDevice?>(null)
    private var lastError: String? = null

    /** Every connected device, online or not. */
    val devices: StateFlow<List<ConnectedDevice>> = deviceList.asStateFlow()

    /** The selected device, or null when none is selected. */
    val selectedDevice: StateFlow<ConnectedDevice?> = selection.asStateFlow()

    /** Other names for [selectedDevice]. */
    val selected: StateFlow<ConnectedDevice?> get() = selectedDevice
    fun selectedDevice(): StateFlow<ConnectedDevice?> = selectedDevice
    fun selected(): StateFlow<ConnectedDevice?> = selectedDevice

    init {
        refresh()
        // The thread holds the manager weakly, so it ends once nothing uses the manager.
        val manager = WeakReference(this)
        thread(isDaemon = true, name = "device-list") {
            while (true) {
                Thread.sleep(REFRESH_SECONDS * 1000)
                (manager.get() ?: break).refresh()
            }
        }
    }

    /** Selects [device] (one of [devices]) for runs and device tools. */
    fun select(device: ConnectedDevice) {
        selection.value = device
    }

    /** Reads the device list again and keeps the selection on the same serial. */
    @Synchronized
    fun refresh() {
        val list = androidDevices() + iosDevices()
        deviceList.value = list
        val current = selection.value
        selection.value = list.firstOrNull { it.serial == current?.serial } ?: list.firstOrNull { it.isOnline }
    }

    private fun androidDevices(): List<ConnectedDevice> =
        AdbCommandRunner.host(10.seconds, "devices", "-l").onFailure { logOnce("adb devices failed: ${it.message}") }
            .getOrDefault("")
            .lines().filter { !it.startsWith("List of devices") && !it.startsWith("*") }.mapNotNull { line ->
                val words = line.trim().split(Regex("\\s+")).takeIf { it.size >= 2 } ?: return@mapNotNull null
                val model = words.firstOrNull { it.startsWith("model:") }?.removePrefix("model:")?.replace('_', ' ')
                ConnectedDevice(words[0], DevicePlatform.ANDROID, words[1] == "device", model ?: words[0])
            }

    private fun iosDevices(): List<ConnectedDevice> {
        val tool = System.getProperty("devtool.ios")?.takeIf { it.isNotBlank() } ?: return emptyList()
        val text = runCatching {
            val process = ProcessBuilder(tool, "list").redirectError(ProcessBuilder.Redirect.DISCARD).start()
            val out = process.inputStream.bufferedReader().readText()
            check(process.waitFor(10, TimeUnit.SECONDS) && process.exitValue() == 0) { "$tool list failed" }
            out
        }.onFailure { logOnce("iOS device list failed: ${it.message}") }.getOrDefault("")
        return text.lines().mapNotNull { line ->
            val (udid, state, kind, name) = line.split('\t').takeIf { it.size >= 4 } ?: return@mapNotNull null
            ConnectedDevice(udid, DevicePlatform.IOS, state == "online", name, isPhysicalIos = kind == "physical")
        }
    }

    /** Logs a failed read once, not on every refresh. */
    private fun logOnce(message: String) {
        if (message != lastError) AppLogger.w("Devices", message)
        lastError = message
    }

    private companion object {
        const val REFRESH_SECONDS = 5L
    }
}

/** Other names callers use for [AppState.devices]. */
fun AppState.devices(): DeviceManager = devices
fun AppState.state(): DeviceManager = devices
val AppState.device: DeviceManager get() = devices
val AppState.deviceLists: DeviceManager get() = devices

/** The connected devices (= `devices.devices`). */
val AppState.connected: StateFlow<List<ConnectedDevice>> get() = devices.devices
