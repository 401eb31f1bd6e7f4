package app.mcp.tools

import ge.devtool.app.model.ConnectedDevice
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * The devices the host sees and the one selected for runs and device tools: ONE list and ONE
 * selection, reached under every name callers use (`devices`, `state()`, `deviceLists`, ...).
 */
class DeviceManager {
    private val deviceList = MutableStateFlow<List<ConnectedDevice>>(emptyList())
    private val selection = MutableStateFlow<ConnectedDevice?>(null)

    /** Every connected device, online or not. */
    val devices: StateFlow<List<ConnectedDevice>> = deviceList.asStateFlow()

    /** The selected device, or null when none is selected. */
    val selectedDevice: StateFlow<ConnectedDevice?> = selection.asStateFlow()

    /** Other names for [selectedDevice]. */
    val selected: StateFlow<ConnectedDevice?> get() = selectedDevice
    fun selectedDevice(): StateFlow<ConnectedDevice?> = selectedDevice
    fun selected(): StateFlow<ConnectedDevice?> = selectedDevice
}

/** Other names callers use for [AppState.devices]. */
fun AppState.devices(): DeviceManager = devices
fun AppState.state(): DeviceManager = devices
val AppState.device: DeviceManager get() = devices
val AppState.deviceLists: DeviceManager get() = devices

/** The connected devices (= `devices.devices`). */
val AppState.connected: StateFlow<List<ConnectedDevice>> get() = devices.devices
