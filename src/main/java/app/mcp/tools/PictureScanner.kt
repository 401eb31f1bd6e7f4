package app.mcp.tools

import java.io.File

/**
 * Finds the saved screenshot pictures (assertScreenshot baselines) under
 * `screenshots/<platform>/<device>/<unit file>/<name>.png` and tells which are unused.
 */
object PictureScanner {
    /**
     * Every saved picture of [projectDir]; a picture is unused when its unit file is gone or no
     * assertScreenshot of the unit (or of a function it calls) names it. A file that can't be read
     * goes to [onError] (its path and the error) and the scan goes on.
     */
    fun scan(projectDir: File, onError: (String, Throwable) -> Unit): List<SavedPicture> = TODO("runs")

    /** Deletes [pictures] and prunes the folders left empty; returns the ones not deleted. */
    fun delete(projectDir: File, pictures: List<SavedPicture>): List<String> = TODO("runs")
}

/** A saved picture: its unit ([group]), its [name], where it is, and whether any step uses it. */
data class SavedPicture(val unused: Boolean, val group: String, val name: String, val image: Image) {
    /** The picture's file, the platform and device folders it is in, and when it was saved. */
    data class Image(val platform: String, val device: String, val file: File, val modifiedEpochMillis: Long)
}
