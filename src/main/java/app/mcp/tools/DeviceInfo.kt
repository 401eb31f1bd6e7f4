package app.mcp.tools

import ge.devtool.app.model.ConnectedDevice
import ge.devtool.app.storage.Settings

/** What the flow-risk check knows of the selected device. */
class DeviceInfo(val device: ConnectedDevice) {
    /** Names of risky commands this device is set to treat as exempt (setting `exemptTools.<serial>`, comma-separated); reported as `@name`. */
    fun exemptTools(): Set<String> =
        Settings.string("exemptTools.${device.serial}").orEmpty().split(',').map { it.trim() }.filter { it.isNotEmpty() }.toSet()
}
