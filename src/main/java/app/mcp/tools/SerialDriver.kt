package app.mcp.tools

/** The [DeviceDriver] of an Android device reached through adb by its [serial]. */
class SerialDriver(val serial: String) : DeviceDriver {
    override fun find(selector: Selector): List<UiElement> = TODO("devices")
}
