package app.mcp.tools

import ge.devtool.app.model.ConnectedDevice
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.sync.Mutex

/**
 * Holds the single [Mutex] that device tool calls share, and keeps one [DeviceSession] per iOS
 * device for them.
 */
internal object DeviceLocks {
    /**
     * One lock for every device, so holders run one at a time across devices. Mutex is not
     * reentrant.
     */
    val lock = Mutex()

    private val sessions = ConcurrentHashMap<String, DeviceSession>()

    /** The headless [DeviceSession] of [device], made on first use; physical iOS devices get their own kind of session. */
    fun sessionFor(device: ConnectedDevice): DeviceSession = sessions.getOrPut(device.serial) {
        if (device.isPhysicalIos) DeviceSession.createPhysicalIos(device.serial, InteractiveInput.Headless)
        else DeviceSession.create(device.serial, InteractiveInput.Headless)
    }
}
