package ge.devtool.app.model

/**
 * A device the host sees: an Android device or emulator (through adb) or an iOS simulator or
 * phone. [isPhysicalIos] tells a real iPhone from a simulator, whose automation session differs.
 */
data class ConnectedDevice(
    val serial: String,
    val platform: DevicePlatform,
    val isOnline: Boolean,
    val displayName: String,
    val isPhysicalIos: Boolean = false,
)
