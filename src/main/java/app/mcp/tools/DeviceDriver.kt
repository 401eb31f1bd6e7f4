package app.mcp.tools

/** Reads a device's screen for the runner and the device tools. */
interface DeviceDriver {
    /** The elements on the current screen that [selector] matches, in tap order; blocks, and throws when the read fails. */
    fun find(selector: Selector): List<UiElement>
}
