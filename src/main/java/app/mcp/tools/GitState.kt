package app.mcp.tools

/**
 * What the open project's Git session can do: a read repository ([Available]) or why no Git runs
 * in it. Paths are repository paths: the root ([Available.root], ending with "/") plus the
 * project-relative path.
 */
sealed interface GitState {
    /**
     * The repository is read: a snapshot of its state. [warning] set means it was read with a
     * problem and the git_ tools refuse it. The snapshot is read as flat properties (git_status) and
     * through [status]/[branches]/[remotes] (the handlers).
     */
    data class Available(
        val root: String,
        val status: GitStatus,
        val branches: List<GitBranch>,
        val remotes: List<String>,
        val merging: Boolean,
        /** The current branch has commits and no upstream yet. */
        val hasUnpublishedCommits: Boolean,
        val warning: String? = null,
    ) : GitState {
        val branch: String? get() = status.branch
        val upstreamName: String? get() = status.upstream
        val ahead: Int get() = status.ahead
        val behind: Int get() = status.behind
        val changes: List<GitChange> get() = status.changes

        /** The same status, under the name the resolve handler reads its conflicts from. */
        val repo: GitStatus get() = status

        fun status(): GitStatus = status

        fun branches(): List<GitBranch> = branches

        fun remotes(): List<String> = remotes

        fun isMergeInProgress(): Boolean = merging
    }

    /** The repository at [root] isn't trusted yet, so no Git runs in it. */
    data class Untrusted(val root: String) : GitState

    /** Reading the repository at [root] failed with [message]. */
    data class Failed(val root: String, val message: String) : GitState

    /** A repository encloses the project folder, and its state isn't read yet. */
    data object RepoRoot : GitState

    /** The `git` program isn't installed. */
    data object NotInstalled : GitState

    /** No Git repository encloses the project folder. */
    data object Unresolved : GitState
}

/** The working tree's status: branch ([head] when detached), upstream, ahead/behind, changes. */
data class GitStatus(
    val branch: String?,
    val head: String?,
    val upstream: String?,
    val ahead: Int,
    val behind: Int,
    val changes: List<GitChange>,
) {
    /** The files the merge in progress left in conflict. */
    val conflicts: List<GitChange> get() = changes.filter { it.change == GitChange.Code.Conflict }

    fun branch(): String? = branch

    fun head(): String? = head

    fun upstream(): String? = upstream

    fun ahead(): Int = ahead

    fun behind(): Int = behind

    fun changes(): List<GitChange> = changes
}

/** One changed file: its repository [path], the old path [from] of a rename, and its [change] code. */
data class GitChange(val path: String, val from: String?, val change: Code) {
    /** The path as git_status shows it: "old → new" for a rename. */
    val pathLabel: String get() = if (from == null) path else "$from \u2192 $path"

    val oldPath: String? get() = from

    val newPath: String get() = path

    val kind: Code get() = change

    fun path(): String = path

    fun from(): String? = from

    fun status(): Code = change

    /** The one-letter change codes git_status prints. */
    enum class Code(val code: String) {
        Modified("M"),
        Added("A"),
        Deleted("D"),
        Renamed("R"),
        Untracked("?"),
        Conflict("C"),
        ;

        fun code(): String = code
    }
}

/** A local or remote branch, with its upstream and the commits ahead of and behind it. */
data class GitBranch(
    private val name: String,
    private val remote: Boolean,
    private val upstream: String?,
    private val ahead: Int,
    private val behind: Int,
) {
    fun name(): String = name

    fun isRemote(): Boolean = remote

    fun upstream(): String? = upstream

    fun ahead(): Int = ahead

    fun behind(): Int = behind
}
