package app.mcp.tools

import ge.devtool.app.model.ConnectedDevice
import kotlinx.coroutines.sync.Mutex

/**
 * Holds the single [Mutex] that device tool calls share, and opens their
 * per-call [DeviceSession].
 */
internal object DeviceLocks {
    /**
     * One lock for every device, so holders run one at a time across devices. Mutex is not
     * reentrant.
     */
    val lock = Mutex()

    /** The same lock as [lock]. */
    val mutex: Mutex get() = lock

    /** A headless [DeviceSession] for [device]; physical iOS devices get their own kind of session. */
    fun sessionFor(device: ConnectedDevice): DeviceSession =
        if (device.isPhysicalIos) DeviceSession.createPhysicalIos(device.serial, InteractiveInput.Headless)
        else DeviceSession.create(device.serial, InteractiveInput.Headless)
}
