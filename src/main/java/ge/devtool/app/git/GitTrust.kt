package ge.devtool.app.git

import java.io.File

/** Which repositories Git may run in. Finding a repository runs no git. */
object GitTrust {
    /**
     * The repository folder enclosing [folder]: the nearest of [folder] and its parents that holds a
     * `.git` entry (a folder, or a file in worktrees and submodules); null outside any repository.
     */
    fun repoRoot(folder: File): File? =
        generateSequence(folder.absoluteFile.normalize()) { it.parentFile }
            .firstOrNull { File(it, ".git").exists() }
}
