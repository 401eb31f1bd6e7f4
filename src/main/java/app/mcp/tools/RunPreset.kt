package app.mcp.tools

import ge.devtool.app.model.DevicePlatform
import kotlinx.serialization.Serializable

/**
 * A saved run preset: where and how a suite runs. [shared] presets live in the project's
 * run-presets.json, the others on this computer.
 */
@Serializable
data class RunPreset(
    val name: String,
    val split: SplitMode,
    val devices: List<DeviceTarget>,
    val retries: Int = 0,
    val failFast: Boolean = false,
    val shared: Boolean = true,
)

/** How a suite run is split across devices. */
enum class SplitMode { SAME, BALANCED, MANUAL }

/**
 * A device a preset runs on: a specific [serial], or any [count] online devices of [platform]
 * (serial null).
 */
@Serializable
data class DeviceTarget(
    val serial: String?,
    val platform: DevicePlatform,
    val count: Int? = null,
    val displayName: String? = null,
) {
    /** True for "any N devices of the platform". */
    val anyDevice: Boolean get() = serial == null

    /** "any 2 android", or the device's name and serial. */
    fun label(): String = when {
        serial == null -> "any ${count ?: 1} ${platform.name.lowercase()}"
        displayName.isNullOrBlank() || displayName == serial -> serial
        else -> "$displayName ($serial)"
    }

    companion object {
        fun ofPlatform(platform: DevicePlatform, n: Int): DeviceTarget = DeviceTarget(null, platform, n)

        fun ofSerial(platform: DevicePlatform, serial: String, displayName: String? = null): DeviceTarget =
            DeviceTarget(serial, platform, null, displayName)
    }
}
