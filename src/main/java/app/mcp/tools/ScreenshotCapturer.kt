package app.mcp.tools

import java.awt.Window
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO

/** PNGs of the program's own windows, painted from the window into an image (not a screen grab). */
object ScreenshotCapturer {
    /** A PNG image and its size in pixels. */
    class Png(val bytes: ByteArray, val width: Int, val height: Int)

    /** A captured PNG, or why there is none. */
    sealed interface Result {
        data class Success(val png: Png) : Result

        data class Failure(val message: String) : Result
    }

    /**
     * Paints window [window] (or only element [target] in it) at [scale] 1 or 2. A whole window
     * shows the dialogs and popups it owns where they stand over it.
     */
    suspend fun capture(window: Int = 0, target: String? = null, scale: Int = 1): Result = EdtRunner.onEdt {
        val windows = EdtRunner.windows()
        val shown = windows.getOrNull(window) ?: return@onEdt Result.Failure("No window $window: call ui_state to see the windows.")
        val origin = UiTreeSource.origin(shown)
        val part = target?.let { id ->
            UiTreeSource.find(id)?.second ?: return@onEdt Result.Failure("No element $id. Call ui_tree to see the ids.")
        } ?: origin
        if (part.width <= 0 || part.height <= 0) return@onEdt Result.Failure("$target has no size on screen.")
        val image = BufferedImage(part.width * scale, part.height * scale, BufferedImage.TYPE_INT_RGB)
        val graphics = image.createGraphics()
        graphics.scale(scale.toDouble(), scale.toDouble())
        part.paint(graphics)
        if (part === origin) {
            for (above in windows.filter { it !== shown && ownedBy(it, shown) }) {
                val from = UiTreeSource.origin(above)
                val x = from.locationOnScreen.x - origin.locationOnScreen.x
                val y = from.locationOnScreen.y - origin.locationOnScreen.y
                graphics.translate(x, y)
                from.paint(graphics)
                graphics.translate(-x, -y)
            }
        }
        graphics.dispose()
        val bytes = ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
        Result.Success(Png(bytes, image.width, image.height))
    }

    private fun ownedBy(window: Window, owner: Window): Boolean =
        generateSequence(window.owner) { it.owner }.any { it === owner }
}
