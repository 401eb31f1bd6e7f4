package app.mcp.tools

/** PNGs of the program's own windows, painted from the window into an image (not a screen grab). */
object ScreenshotCapturer {
    /** A PNG image and its size in pixels. */
    class Png(val bytes: ByteArray, val width: Int, val height: Int)

    /** A captured PNG, or why there is none. */
    sealed interface Result {
        data class Success(val png: Png) : Result

        data class Failure(val message: String) : Result
    }

    /** Paints window [window] (or only element [target] in it) at [scale] 1 or 2. */
    suspend fun capture(window: Int = 0, target: String? = null, scale: Int = 1): Result = TODO("desktop UI")
}
