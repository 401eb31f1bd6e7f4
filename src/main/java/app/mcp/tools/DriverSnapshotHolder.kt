package app.mcp.tools

import kotlinx.coroutines.flow.StateFlow

/** The run driver settings as runs see them now. */
object DriverSnapshotHolder {
    /** The current driver snapshot. */
    val flow: StateFlow<DriverSnapshot> get() = TODO("devices")
}

/** The run driver settings at one moment. */
data class DriverSnapshot(val kind: DriverKind) {
    /** The driver runs use. */
    fun driverKind(): DriverKind = kind
}
