package app.mcp.tools

import kotlinx.coroutines.flow.MutableStateFlow

/**
 * What the runs last saw on the device, for scenario reviews: the app in the foreground, the
 * current screen, the screens visited and the floating windows (dialogs, pop-ups) shown.
 */
class DeviceScreenState {
    val foregroundApp: MutableStateFlow<String?> = MutableStateFlow(null)
    val currentScreen: MutableStateFlow<String?> = MutableStateFlow(null)
    val visited: MutableStateFlow<Set<String>> = MutableStateFlow(emptySet())
    val floats: MutableStateFlow<List<String>> = MutableStateFlow(emptyList())
}
