package app.mcp.tools

import java.util.concurrent.ConcurrentHashMap

/** The latest uiautomator XML a run read from each device, so tools can skip a fresh dump. */
object HierarchyCache {
    private class Entry(val xml: String, val atMillis: Long)

    private val latest = ConcurrentHashMap<String, Entry>()

    /** The latest XML read from [serial] if it is at most [maxAgeMs] old, else null. */
    fun get(serial: String, maxAgeMs: Long): String? =
        latest[serial]?.takeIf { System.currentTimeMillis() - it.atMillis <= maxAgeMs }?.xml
}
