package app.mcp.tools

import ge.devtool.app.git.GitTrust
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import java.io.File

/**
 * The Git session of the project in [folder]: the repository's live [state] and the commands the
 * git_ tools run. Paths are repository paths (root + project-relative path).
 */
class GitSession(val folder: File) {
    private val mutableState = MutableStateFlow<GitCommands>(
        if (GitTrust.repoRoot(folder) == null) GitCommands.Unresolved else GitCommands.RepoRoot,
    )

    /** The repository's state; [GitCommands.RepoRoot] until the repository is read. */
    val state: StateFlow<GitCommands> = mutableState.asStateFlow()

    /** Returns once the repository is read (or found unusable), so [state] is current. */
    suspend fun awaitReady(): Unit = TODO("git")

    suspend fun abortMerge(): GitUpdateResult = TODO("git")

    suspend fun createBranch(name: String): GitUpdateResult = TODO("git")

    suspend fun checkout(branch: GitBranch): GitUpdateResult = TODO("git")

    suspend fun commit(files: List<String>, message: String, amend: Boolean): GitUpdateResult = TODO("git")

    /** The sides of the conflicted file at [path]; null when it isn't in conflict. */
    suspend fun conflictFile(path: String): Result<ConflictFile?> = TODO("git")

    /** The unified diff of uncommitted changes, of [path] or of the whole working tree. */
    suspend fun diff(path: String?): Result<String> = TODO("git")

    /** At most [limit] commits, newest first, of [path] or of the whole repository. */
    suspend fun log(path: String?, limit: Int): Result<List<Commit>> = TODO("git")

    suspend fun push(): GitUpdateResult = TODO("git")

    /** Writes [content] to the conflicted file at [path] and marks it resolved. */
    suspend fun resolveConflict(path: String, content: String): GitUpdateResult = TODO("git")

    /** Takes these files back to the last commit, all or nothing. */
    suspend fun undoChanges(changes: List<GitChange>): GitUpdateResult = TODO("git")

    /** Fetches and merges the current branch's upstream. */
    suspend fun update(): GitUpdateResult = TODO("git")

    /** The three sides of a conflicted file (null: the file doesn't exist on that side) and the working copy. */
    data class ConflictFile(val base: String?, val ours: String?, val theirs: String?, val workingCopy: String)

    /** One commit; [files] are change lines `M <path>` or `R <old> → <new>` with repository paths. */
    data class Commit(val hash: String, val author: String, val date: String, val subject: String, val files: List<String>)
}
