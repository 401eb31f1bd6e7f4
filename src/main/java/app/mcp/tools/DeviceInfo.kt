package app.mcp.tools

import ge.devtool.app.model.ConnectedDevice

/** What the flow-risk check knows of the selected device. */
class DeviceInfo(val device: ConnectedDevice) {
    /** Names of risky commands this device is set to treat as exempt; reported as `@name`. */
    fun exemptTools(): Set<String> = TODO("devices")
}
