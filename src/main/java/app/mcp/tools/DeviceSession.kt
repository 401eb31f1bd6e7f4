package app.mcp.tools

/** An automation session on an iOS simulator or phone; also the [DeviceDriver] for that device. */
class DeviceSession private constructor(
    val serial: String,
    val input: InteractiveInput,
    val physical: Boolean,
) : DeviceDriver {
    override fun find(selector: Selector): List<UiElement> = TODO("devices")

    /** Every element on the current screen; throws when the read fails. */
    fun elements(): List<UiElement> = TODO("devices")

    /** The element's type as the agent should read it (e.g. "Button"). */
    fun describeElement(element: UiElement): String = TODO("devices")

    /** PNG bytes of the screen, or null when the capture fails. */
    fun screenshot(): ByteArray? = TODO("devices")

    companion object {
        /** A session on the simulator [serial]. */
        fun create(serial: String, input: InteractiveInput): DeviceSession = DeviceSession(serial, input, physical = false)

        /** A session on the physical iPhone [serial]. */
        fun createPhysicalIos(serial: String, input: InteractiveInput): DeviceSession = DeviceSession(serial, input, physical = true)
    }
}
