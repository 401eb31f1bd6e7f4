package app.mcp.tools

import ge.devtool.app.git.GitTrust
import ge.devtool.app.storage.AppLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import java.awt.BorderLayout
import java.awt.Frame
import java.awt.GraphicsEnvironment
import java.io.File
import java.io.IOException
import javax.swing.BorderFactory
import javax.swing.JButton
import javax.swing.JDialog
import javax.swing.JLabel
import javax.swing.SwingUtilities
import kotlin.concurrent.thread

/**
 * The Git session of the project in [folder]: the repository's live [state] and the commands the
 * git_ tools run. Paths are repository paths (root + project-relative path). Git runs as Debian's
 * `git` program, one command at a time, and only in a repository the user trusted ([GitTrust]).
 * [onFilesChanged] runs after each operation, which may have changed the project's files.
 */
class GitSession(val folder: File, private val onFilesChanged: () -> Unit = {}) {
    private val mutableState = MutableStateFlow<GitState>(
        if (GitTrust.repoRoot(folder) == null) GitState.Unresolved else GitState.RepoRoot,
    )

    /** The repository's state; [GitState.RepoRoot] until the repository is read. */
    val state: StateFlow<GitState> = mutableState.asStateFlow()

    /** One Git command at a time, the reads of [state] included. */
    private val lock = Mutex()

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    init {
        // Keeps the state current while the program runs, for changes made outside the tools.
        scope.launch {
            while (true) {
                lock.withLock { refresh() }
                delay(REFRESH_MILLIS)
            }
        }
    }

    /** Returns once the repository is read (or found unusable), so [state] is current. */
    suspend fun awaitReady(): Unit = lock.withLock { refresh() }

    suspend fun abortMerge(): GitUpdateResult = change { root, _ -> git(root, "merge", "--abort").result("Merge aborted.") }

    suspend fun createBranch(name: String): GitUpdateResult = change { root, _ -> git(root, "switch", "-c", name).result() }

    /** Switches to a local branch, or to a new local branch tracking a remote one. */
    suspend fun checkout(branch: GitBranch): GitUpdateResult = change { root, _ ->
        if (branch.isRemote()) git(root, "switch", "--track", branch.name()).result() else git(root, "switch", branch.name()).result()
    }

    /**
     * Commits [files] (both paths of a rename), new ones included. During a merge the whole index is
     * committed, since Git makes no partial merge commit.
     */
    suspend fun commit(files: List<String>, message: String, amend: Boolean): GitUpdateResult = change { root, available ->
        val paths = files.map { relative(root, it) }.distinct()
        val existing = paths.filter { File(root, it).exists() }
        if (existing.isNotEmpty()) git(root, "add", "--", *existing.toTypedArray()).let { if (!it.ok) return@change it.result() }
        val options = listOf("commit", "-m", message) + (if (amend) listOf("--amend") else emptyList())
        git(root, *(options + (if (available.merging || paths.isEmpty()) emptyList() else listOf("--") + paths)).toTypedArray()).result()
    }

    /** The sides of the conflicted file at [path]; null when it isn't in conflict. */
    suspend fun conflictFile(path: String): Result<ConflictFile?> = read { root, _ ->
        val name = relative(root, path)
        val stages = git(root, "ls-files", "-u", "--", name).out.lines().filter { it.isNotBlank() }
            .map { it.substringBefore('\t').split(' ')[2] }.toSet()
        if (stages.isEmpty()) return@read null
        fun side(stage: String) = if (stage in stages) git(root, "show", ":$stage:$name").out else null
        ConflictFile(side("1"), side("2"), side("3"), File(root, name).takeIf { it.isFile }?.readText().orEmpty())
    }

    /** The unified diff of uncommitted changes, of [path] or of the whole working tree. */
    suspend fun diff(path: String?): Result<String> = read { root, available ->
        val base = if (available.status.head != null) listOf("HEAD") else listOf("--cached")
        val output = git(root, *(listOf("diff", "--no-color", "--no-ext-diff") + base + "--" + listOfNotNull(path?.let { relative(root, it) })).toTypedArray())
        if (!output.ok) error(output.err.trim())
        output.out
    }

    /** At most [limit] commits, newest first, of [path] or of the whole repository. */
    suspend fun log(path: String?, limit: Int): Result<List<Commit>> = read { root, available ->
        if (available.status.head == null) return@read emptyList()
        val prefix = root.path + "/"
        val output = git(
            root, "log", "-n", "$limit", "-M", "--date=short", "--name-status", "--format=%x1e%h%x1f%an%x1f%ad%x1f%s",
            "--", *listOfNotNull(path?.let { relative(root, it) }).toTypedArray(),
        )
        if (!output.ok) error(output.err.trim())
        output.out.split('\u001e').filter { it.isNotBlank() }.map { record ->
            val lines = record.lines()
            val (hash, author, date, subject) = lines.first().split('\u001f', limit = 4)
            val files = lines.drop(1).filter { it.isNotBlank() }.map { line ->
                val fields = line.split('\t')
                val code = fields[0].take(1)
                if (fields.size == 3) "$code $prefix${fields[1]} \u2192 $prefix${fields[2]}" else "$code $prefix${fields[1]}"
            }
            Commit(hash, author, date, subject, files)
        }
    }

    /** Pushes the current branch to its upstream, or to the remote (setting the upstream) on its first push. */
    suspend fun push(): GitUpdateResult = change { root, available ->
        val status = available.status
        val branch = status.branch ?: return@change GitUpdateResult.DualMessage("Not on a branch (detached HEAD).", "Switch to a branch first.")
        val output = if (status.upstream != null) {
            git(root, "-c", "push.default=upstream", "push")
        } else {
            val remote = available.remotes.firstOrNull { it == "origin" } ?: available.remotes.firstOrNull()
                ?: return@change GitUpdateResult.DualMessage("The repository has no remote to push to.", "")
            git(root, "push", "-u", remote, branch)
        }
        if (!output.ok && "[rejected]" in output.err) {
            GitUpdateResult.Rejected("The remote has commits this branch doesn't have, so the push was rejected.")
        } else {
            output.result()
        }
    }

    /** Writes [content] to the conflicted file at [path] and marks it resolved. */
    suspend fun resolveConflict(path: String, content: String): GitUpdateResult = change { root, _ ->
        val name = relative(root, path)
        File(root, name).writeText(content)
        val added = git(root, "add", "--", name)
        if (!added.ok) return@change added.result()
        val left = git(root, "diff", "--name-only", "--diff-filter=U").out.lines().count { it.isNotBlank() }
        GitUpdateResult.Text(if (left == 0) "Resolved $name. No conflicts are left: call git_commit." else "Resolved $name. $left file(s) still in conflict.")
    }

    /**
     * Takes these files back to the last commit, all or nothing: a changed or deleted file comes
     * back, a new one is deleted. Up to [RESTORE_LIMIT] bytes are kept for the Restore notice.
     */
    suspend fun undoChanges(changes: List<GitChange>): GitUpdateResult = change { root, _ ->
        val conflicts = changes.filter { it.change == GitChange.Code.Conflict }
        if (conflicts.isNotEmpty()) {
            return@change GitUpdateResult.DualMessage(
                "Conflicts can't be undone here: ${conflicts.joinToString { relative(root, it.path) }}.",
                "Resolve them with git_resolve_conflict, or call git_abort_merge.",
            )
        }
        val files = changes.flatMap { listOfNotNull(it.from, it.path) }.distinct().map { File(root, relative(root, it)) }
        val kept = if (files.sumOf { it.length() } > RESTORE_LIMIT) null else files.associateWith { f -> f.takeIf { it.isFile }?.readBytes() }
        val (untracked, tracked) = changes.partition { it.change == GitChange.Code.Untracked }
        val trackedPaths = tracked.flatMap { listOfNotNull(it.from, it.path) }.map { relative(root, it) }.distinct()
        if (trackedPaths.isNotEmpty()) {
            val restored = git(root, *(listOf("restore", "--source=HEAD", "--staged", "--worktree", "--") + trackedPaths).toTypedArray())
            if (!restored.ok) return@change restored.result()
        }
        untracked.forEach { File(root, relative(root, it.path)).delete() }
        val names = changes.joinToString { relative(root, it.path) }
        val restore = when {
            kept == null -> "They held over 64 MB, so there is no Restore."
            showRestoreNotice("Undid the changes in: $names") { restore(kept) } -> "The app shows a notice with Restore to take it back."
            else -> "No window is open, so there is no Restore."
        }
        GitUpdateResult.Text("Undid the changes in: $names. $restore")
    }

    /** Fetches and merges the current branch's upstream. */
    suspend fun update(): GitUpdateResult = change { root, available ->
        val upstream = available.status.upstream
        if (upstream == null) {
            return@change GitUpdateResult.DualMessage("The branch has no upstream to update from.", "Publish it first with git_push.")
        }
        val fetched = git(root, "fetch")
        if (!fetched.ok) return@change fetched.result()
        val merged = git(root, "merge", "--no-edit", upstream)
        val conflicts = git(root, "diff", "--name-only", "--diff-filter=U").out.lines().filter { it.isNotBlank() }
        if (!merged.ok && conflicts.isNotEmpty()) GitUpdateResult.Conflicts(conflicts) else merged.result()
    }

    /** The three sides of a conflicted file (null: the file doesn't exist on that side) and the working copy. */
    data class ConflictFile(val base: String?, val ours: String?, val theirs: String?, val workingCopy: String)

    /** One commit; [files] are change lines `M <path>` or `R <old> → <new>` with repository paths. */
    data class Commit(val hash: String, val author: String, val date: String, val subject: String, val files: List<String>)

    /** Runs [block] in the usable repository's root, with its state, then reads the state again. */
    private suspend fun change(block: (File, GitState.Available) -> GitUpdateResult): GitUpdateResult = lock.withLock {
        val available = state.value as? GitState.Available
            ?: return@withLock GitUpdateResult.DualMessage("The project's Git repository isn't usable now.", "Call git_status.")
        withContext(Dispatchers.IO) {
            val result = runCatching { block(File(available.root), available) }
                .getOrElse { GitUpdateResult.DualMessage("Git couldn't run.", it.message.orEmpty()) }
            refresh()
            onFilesChanged()
            result
        }
    }

    /** Runs [block] in the usable repository's root; a failure becomes the Result's. */
    private suspend fun <T> read(block: (File, GitState.Available) -> T): Result<T> = lock.withLock {
        val available = state.value as? GitState.Available
            ?: return@withLock Result.failure(IllegalStateException("The project's Git repository isn't usable now."))
        withContext(Dispatchers.IO) { runCatching { block(File(available.root), available) } }
    }

    /** Reads the repository into [state]; runs no git in an untrusted one. Called under [lock]. */
    private suspend fun refresh() {
        val next = withContext(Dispatchers.IO) { readState() }
        mutableState.value = next
    }

    private fun readState(): GitState {
        val root = GitTrust.repoRoot(folder) ?: return GitState.Unresolved
        val rootPath = root.path + "/"
        if (!GitTrust.isTrusted(root)) return GitState.Untrusted(rootPath)
        val status = try {
            git(root, "--no-optional-locks", "status", "--porcelain=v2", "--branch", "-z", "--untracked-files=all")
        } catch (e: IOException) {
            AppLogger.w("Git", "git didn't start", e)
            return GitState.NotInstalled
        }
        if (!status.ok) return GitState.Failed(rootPath, status.err.trim())
        val refs = git(root, "for-each-ref", "--format=%(refname)%09%(symref)%09%(upstream:short)%09%(upstream:track,nobracket)", "refs/heads", "refs/remotes")
        val remotes = git(root, "remote")
        val parsed = parseStatus(rootPath, status.out)
        return GitState.Available(
            root = rootPath,
            status = parsed,
            branches = parseBranches(refs.out),
            remotes = remotes.out.lines().filter { it.isNotBlank() },
            merging = git(root, "rev-parse", "-q", "--verify", "MERGE_HEAD").ok,
            hasUnpublishedCommits = parsed.branch != null && parsed.upstream == null && parsed.head != null,
            warning = listOf(refs, remotes).firstOrNull { !it.ok }?.err?.trim(),
        )
    }

    /** `git status --porcelain=v2 --branch -z`: the branch headers, then one entry per changed file. */
    private fun parseStatus(rootPath: String, output: String): GitStatus {
        val entries = output.split('\u0000')
        val headers = entries.filter { it.startsWith("# ") }.associate { it.drop(2).substringBefore(' ') to it.substringAfter(' ').substringAfter(' ') }
        val ab = headers["branch.ab"]?.split(' ').orEmpty()
        val changes = mutableListOf<GitChange>()
        var i = 0
        while (i < entries.size) {
            val entry = entries[i++]
            val fields = entry.split(' ')
            when (entry.take(2)) {
                "1 " -> changes += GitChange(rootPath + fields.drop(8).joinToString(" "), null, codeOf(fields[1]))
                "2 " -> changes += GitChange(rootPath + fields.drop(9).joinToString(" "), rootPath + entries[i++], GitChange.Code.Renamed)
                "u " -> changes += GitChange(rootPath + fields.drop(10).joinToString(" "), null, GitChange.Code.Conflict)
                "? " -> changes += GitChange(rootPath + entry.drop(2), null, GitChange.Code.Untracked)
            }
        }
        return GitStatus(
            branch = headers["branch.head"]?.takeIf { it != "(detached)" },
            head = headers["branch.oid"]?.takeIf { it != "(initial)" }?.take(7),
            upstream = headers["branch.upstream"],
            ahead = ab.getOrNull(0)?.removePrefix("+")?.toIntOrNull() ?: 0,
            behind = ab.getOrNull(1)?.removePrefix("-")?.toIntOrNull() ?: 0,
            changes = changes,
        )
    }

    private fun codeOf(xy: String): GitChange.Code = when {
        'D' in xy -> GitChange.Code.Deleted
        'A' in xy -> GitChange.Code.Added
        else -> GitChange.Code.Modified
    }

    /** `refname, symref, upstream, track` lines: local and remote branches; `origin/HEAD` left out. */
    private fun parseBranches(output: String): List<GitBranch> = output.lines().filter { it.isNotBlank() }.mapNotNull { line ->
        val (ref, symref, upstream, track) = line.split('\t', limit = 4)
        if (symref.isNotEmpty()) return@mapNotNull null
        fun count(word: String) = Regex("$word (\\d+)").find(track)?.groupValues?.get(1)?.toInt() ?: 0
        val remote = ref.startsWith("refs/remotes/")
        GitBranch(ref.removePrefix("refs/heads/").removePrefix("refs/remotes/"), remote, upstream.ifEmpty { null }, count("ahead"), count("behind"))
    }

    /** Writes back the files as they were before an undo (null: the file didn't exist); the next read shows them. */
    private fun restore(kept: Map<File, ByteArray?>) {
        kept.forEach { (file, bytes) -> if (bytes == null) file.delete() else file.also { it.parentFile.mkdirs() }.writeBytes(bytes) }
    }

    /** What one git command printed and its exit code. */
    private class Output(val code: Int, val out: String, val err: String) {
        val ok: Boolean get() = code == 0

        /** Done with Git's words (else [done]), or a failure with both outputs. */
        fun result(done: String = ""): GitUpdateResult =
            if (ok) GitUpdateResult.Text(listOf(out, err).filter { it.isNotBlank() }.joinToString("\n") { it.trim() }.ifBlank { done })
            else GitUpdateResult.DualMessage(out.trim(), err.trim())
    }

    private companion object {
        const val REFRESH_MILLIS = 5_000L
        const val RESTORE_LIMIT = 64L * 1024 * 1024

        /** [path] (a repository path or a project-relative one) relative to [root]. */
        fun relative(root: File, path: String): String = path.removePrefix(root.path + "/").trimStart('/')

        /** Runs `git [args]` in [root], never asking at a terminal; throws IOException when git isn't installed. */
        fun git(root: File, vararg args: String): Output {
            val process = ProcessBuilder(listOf("git", "-c", "core.quotePath=false") + args).directory(root)
                .apply { environment() += mapOf("LC_ALL" to "C", "GIT_TERMINAL_PROMPT" to "0", "GIT_EDITOR" to "true") }
                .start()
            process.outputStream.close()
            var err = ""
            val errReader = thread { err = process.errorStream.bufferedReader().readText() }
            val out = process.inputStream.bufferedReader().readText()
            errReader.join()
            return Output(process.waitFor(), out, err)
        }

        /** Shows the notice after git_undo, whose Restore button calls [restore]; false without a window. */
        fun showRestoreNotice(text: String, restore: () -> Unit): Boolean {
            if (GraphicsEnvironment.isHeadless()) return false
            SwingUtilities.invokeLater {
                val dialog = JDialog(Frame.getFrames().firstOrNull { it.isVisible }, "Git", false)
                val button = JButton("Restore").apply { addActionListener { restore(); dialog.dispose() } }
                dialog.add(JLabel(text).apply { border = BorderFactory.createEmptyBorder(12, 12, 12, 12) }, BorderLayout.CENTER)
                dialog.add(button, BorderLayout.SOUTH)
                dialog.pack()
                dialog.isVisible = true
            }
            return true
        }
    }
}
