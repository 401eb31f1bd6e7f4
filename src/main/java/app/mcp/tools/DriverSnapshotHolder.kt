package app.mcp.tools

import ge.devtool.app.storage.Settings
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * The run driver settings as runs see them now: the setting `runDriver` (IN_APP_SDK, the default,
 * or UI_AUTOMATOR), read at each access.
 */
object DriverSnapshotHolder {
    private val current = MutableStateFlow(DriverSnapshot(DriverKind.IN_APP_SDK))

    /** The current driver snapshot. */
    val flow: StateFlow<DriverSnapshot>
        get() = current.also { flow ->
            val kind = DriverKind.entries.firstOrNull { it.name == Settings.string("runDriver")?.uppercase() }
            flow.value = DriverSnapshot(kind ?: DriverKind.IN_APP_SDK)
        }
}

/** The run driver settings at one moment. */
data class DriverSnapshot(val kind: DriverKind) {
    /** The driver runs use. */
    fun driverKind(): DriverKind = kind
}
