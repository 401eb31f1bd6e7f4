package app.mcp.tools

/** The driver runs use to read and act on an Android screen. */
enum class DriverKind { IN_APP_SDK, UI_AUTOMATOR }
