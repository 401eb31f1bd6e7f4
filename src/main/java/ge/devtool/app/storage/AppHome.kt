package ge.devtool.app.storage

import java.io.File

/**
 * The folder of this computer's own files (logs, settings, secrets, run history): the system
 * property `devtool.home`, by default `~/.devtool`.
 */
object AppHome {
    val dir: File
        get() = File(System.getProperty("devtool.home") ?: File(System.getProperty("user.home"), ".devtool").path)
            .also { it.mkdirs() }

    fun file(name: String): File = File(dir, name)
}
