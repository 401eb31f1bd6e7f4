package app.mcp.tools

import java.util.concurrent.ConcurrentHashMap

/**
 * The latest uiautomator XML a run read from each device, so tools can skip a fresh dump. An
 * action on the device (tap, text, key, app start ...) drops it, since the screen may change.
 */
object HierarchyCache {
    private class Entry(val xml: String, val atMillis: Long)

    private val latest = ConcurrentHashMap<String, Entry>()

    /** The latest XML read from [serial] if it is at most [maxAgeMs] old, else null. */
    fun get(serial: String, maxAgeMs: Long): String? =
        latest[serial]?.takeIf { System.currentTimeMillis() - it.atMillis <= maxAgeMs }?.xml

    /** Keeps [xml] as the screen just read from [serial]. */
    fun put(serial: String, xml: String) {
        latest[serial] = Entry(xml, System.currentTimeMillis())
    }

    /** Forgets the screen of [serial]. */
    fun clear(serial: String) {
        latest.remove(serial)
    }
}
