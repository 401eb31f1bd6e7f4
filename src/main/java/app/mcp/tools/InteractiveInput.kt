package app.mcp.tools

/** Where a device session may ask the user something while it starts (a passcode, a trust prompt). */
interface InteractiveInput {
    /** Never asks: for tool calls with no user at hand. */
    object Headless : InteractiveInput
}
