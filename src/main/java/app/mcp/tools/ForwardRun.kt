package app.mcp.tools

/** The runs' connection to one app's in-app SDK on one device, through an `adb forward`. */
interface ForwardRun {
    /** Recent connection events of this run connection. */
    fun processes(): List<String>

    /** The host side of the forward. */
    fun hostPort(): Int

    /** The device side of the forward. */
    fun devicePort(): Int

    /** Sets the forward again when adb dropped it, and tells what it found or did. */
    fun forwardState(): ForwardState

    /** Re-issues `adb forward` toward device port [port]; true when it took. */
    fun canForward(port: Int): Boolean

    companion object {
        /** The run connection of [appId] on [serial], or null when no run attached. */
        fun find(serial: String, appId: String): ForwardRun? = TODO("devices")
    }
}
