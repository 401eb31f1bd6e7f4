package app.mcp.tools

/** Reads a [DeviceState] from an online device through adb and HTTP probes of the in-app SDK. */
class DeviceStateBuilder {
    /**
     * Reads the state of [appId] on [serial]. [forwardPort] / [devicePort] are the runs' forward
     * (host / device side), when a run attached; [inAppWired] says runs use the in-app SDK.
     */
    fun build(
        serial: String,
        appId: String,
        inAppWired: Boolean,
        forwardPort: Int?,
        deviceHasForward: Boolean,
        devicePort: Int?,
    ): DeviceState = TODO("devices")
}
