package app.mcp.tools

import kotlinx.serialization.Serializable

/** A device-config profile a scenario or chain can be pinned to (bind_run_settings). */
@Serializable
data class DeviceConfigProfile(val id: String, val name: String)
