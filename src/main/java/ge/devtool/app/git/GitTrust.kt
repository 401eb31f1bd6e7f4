package ge.devtool.app.git

import ge.devtool.app.storage.AppHome
import java.io.File

/**
 * Which repositories Git may run in. Finding a repository runs no git. The roots the user trusted
 * are remembered in `trusted-git-roots.txt` under [AppHome], one canonical path a line.
 */
object GitTrust {
    /**
     * The repository folder enclosing [folder]: the nearest of [folder] and its parents that holds a
     * `.git` entry (a folder, or a file in worktrees and submodules); null outside any repository.
     */
    fun repoRoot(folder: File): File? =
        generateSequence(folder.absoluteFile.normalize()) { it.parentFile }
            .firstOrNull { File(it, ".git").exists() }

    /** Whether the user trusted the repository at [root]. */
    fun isTrusted(root: File): Boolean = root.canonicalPath in trustedRoots()

    /** Trusts the repository at [root] from now on: the main window's "trust this repository". */
    @Synchronized
    fun trust(root: File) {
        if (!isTrusted(root)) trustedFile().appendText(root.canonicalPath + "\n")
    }

    private fun trustedRoots(): Set<String> =
        trustedFile().takeIf { it.isFile }?.readLines()?.filter { it.isNotBlank() }?.toSet().orEmpty()

    private fun trustedFile(): File = AppHome.file("trusted-git-roots.txt")
}
