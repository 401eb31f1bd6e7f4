/*
 * Builds the thirteen Git tools an MCP client can call on the open project, each made with newTool
 * from a name, a description, a JSON schema, a tier and a handler lambda. Every handler goes
 * through runWithProject, which waits for the project's Git session and passes the session and its
 * Available state on only when there is no warning; otherwise it returns an error that names the
 * state. Path helpers on the Available state convert between repository paths and project-relative
 * ones, using the project folder as the prefix. Handler classes receive this instance and reach
 * those helpers and the update-result mapping through the internal wrappers.
 */
package app.mcp.tools

import app.mcp.tools.ToolFactory.newTool
import ge.devtool.app.plugin.api.mcp.McpTool
import ge.devtool.app.plugin.api.mcp.McpToolResult
import ge.devtool.app.plugin.api.mcp.McpToolTier

/**
 * The constructor is private, so instances come only from toolsFor, and each one is bound to a
 * single ProjectContext for the life of the tools it creates.
 */
class GitMcpTools private constructor(
    private val projectContext: ProjectContext,
) {
    companion object {
        /**
         * Each call makes a fresh instance; the returned tools keep it alive, because their
         * handlers capture it as this@GitMcpTools.
         */
        fun toolsFor(projectContext: ProjectContext): List<McpTool> = GitMcpTools(projectContext).createTools()
    }

    /**
     * Every call builds new tool objects, returned in the order listed: five READ tools first,
     * then seven CONTROL ones, with git_abort_merge as the only DESTRUCTIVE tool, last.
     */
    private fun createTools(): List<McpTool> = listOf(
        gitStatusTool(),
        gitDiffTool(),
        gitLogTool(),
        gitBranchesTool(),
        gitConflictTool(),
        gitCommitTool(),
        gitPushTool(),
        gitUpdateTool(),
        gitSwitchBranchTool(),
        gitCreateBranchTool(),
        gitResolveConflictTool(),
        gitUndoTool(),
        gitAbortMergeTool(),
    )

    /** Runs [block] once the open project's Git session is ready and its repository is usable; otherwise
     *  returns an error that says why not. */
    private suspend fun runWithProject(block: suspend (GitSession, GitState.Available) -> McpToolResult): McpToolResult {
        // This is checked before anything else, so no Git work starts when there is no project.
        val session = projectContext.gitSession() ?: return McpToolResult.error("No project is open.")
        // Suspends until the session reports ready, so the state read next isn't taken before
        // setup finishes.
        session.awaitReady()
        // Read once: the block gets this snapshot as its git parameter, and later changes to
        // session.state don't show through it.
        val state = session.state.value
        // An Available state that carries a warning counts as unusable: the block doesn't run, and
        // the warning text becomes the error message.
        return if (state is GitState.Available && state.warning == null) {
            // The block's own result, error or not, is returned as is.
            block(session, state)
        } else {
            // The message depends on the state; Available reaches this point only with a warning.
            McpToolResult.error(
                when (state) {
                    is GitState.Available -> "Couldn't read the project's Git repository: ${state.warning}"
                    // NotInstalled is compared as a single value, while the other cases match by
                    // type; the else branch covers every state not named here.
                    GitState.NotInstalled -> "Git isn't installed on this machine."
                    is GitState.Failed -> "Couldn't read the project's Git repository: ${state.message}"
                    is GitState.Untrusted -> "The project's Git repository (${state.root}) isn't trusted yet, so Dev Scenario runs no Git in it. Ask the user to review it and trust it themselves (Not trusted on the branch widget in the title bar, then Trust). Never click Trust yourself: trusting lets the repository's settings run programs."
                    else -> "The open project isn't in a Git repository. The user can create one from the branch widget (Not in Git)."
                },
            )
        }
    }

    /**
     * Maps each GitUpdateResult case to a tool result. A blank Text becomes "Done.". DualMessage
     * drops blank parts and joins the rest with a newline, so ("", "x") gives the error "x".
     * Rejected keeps its message and adds the retry steps. Conflicts lists the paths separated by
     * ", ". Every case except Text is an error.
     */
    private fun GitUpdateResult.toToolResult(): McpToolResult = when (this) {
        is GitUpdateResult.Text -> McpToolResult.text(text.ifBlank { "Done." })
        is GitUpdateResult.DualMessage -> McpToolResult.error(listOf(first, second).filter(String::isNotBlank).joinToString("\n"))
        is GitUpdateResult.Rejected ->
            McpToolResult.error("$message Call git_update, resolve any conflicts, then git_push again.")
        is GitUpdateResult.Conflicts ->
            McpToolResult.error(
                "Update stopped on conflicts in: ${paths.joinToString()}. For each, call git_conflict, then " +
                    "git_resolve_conflict with the merged content; then git_commit.",
            )
    }

    /** The open project's folder as a repository path, ending with "/" (the root when the project is the repository). */
    private val GitState.Available.projectRoot: String
        get() = projectContext.project?.folder?.absoluteFile?.normalize()?.path?.plus("/") ?: root

    /** Turns a repository path into a project-relative one; a path outside the project stays whole. */
    private fun GitState.Available.relativePath(path: String): String = path.removePrefix(projectRoot)

    /** Turns a project-relative path (or a whole one outside the project) into a repository path. */
    private fun GitState.Available.absolutePath(path: String): String =
        if (path.startsWith(root)) path else projectRoot + path.trimStart('/')

    /** Makes the paths of a `<change> <path>` or `<change> <old> → <new>` line project-relative. */
    private fun GitState.Available.relativeChangeLine(line: String): String {
        // The change code is everything before the first space, such as "M" or "R".
        val change = line.substringBefore(' ')
        // The rest of the line holds one path, or two paths around an arrow.
        val paths = line.substringAfter(' ')
        // Each side of the arrow is stripped of the project root on its own. With projectRoot
        // "/r/app/", "R /r/app/a.ds → /r/app/b.ds" becomes "R a.ds → b.ds", and a side outside the
        // project keeps its full path.
        return change + " " + paths.split(" \u2192 ").joinToString(" \u2192 ") { relativePath(it) }
    }

    /** The handlers' names for the three path helpers and [toToolResult] (handlers live in other files). */
    internal fun toToolResult(result: GitUpdateResult): McpToolResult = result.toToolResult()

    /**
     * A path that already starts with the repository root is kept. Any other path has its leading
     * slashes trimmed and is put under the project root, so with projectRoot "/r/app/", "/x.ds"
     * becomes "/r/app/x.ds".
     */
    internal fun toRepoPath(scope: GitState.Available, path: String): String = scope.absolutePath(path)

    /**
     * Only an exact projectRoot prefix, trailing "/" included, is removed. With projectRoot
     * "/r/app/", "/r/app/u.ds" becomes "u.ds", while "/r/app" and "/r/other.ds" are returned
     * unchanged.
     */
    internal fun toProjectPath(available: GitState.Available, path: String): String = available.relativePath(path)

    /**
     * Passes a status or log line through relativeChangeLine, so the handlers show the same
     * project-relative form that git_status does.
     */
    internal fun toProjectChangeLine(scope: GitState.Available, line: String): String = scope.relativeChangeLine(line)

    // --- git_status -------------------------------------------------------------------------------------------

    private fun gitStatusTool() =
        newTool(
            name = "git_status",
            description =
                "Git state of the open project: branch, upstream, commits to push (ahead) and pull (behind), " +
                    "whether a merge is in progress, and changed files as `<change> <path>` (M modified, A added, " +
                    "D deleted, R renamed, ? not tracked, C conflict). Paths are project-relative; use them in the " +
                    "other git_ tools.",
            schema = """{"type":"object","properties":{},"additionalProperties":false}""",
            tier = McpToolTier.READ,
        ) {
            // git_status makes no Git call of its own. It formats only the snapshot that
            // runWithProject passed in, and ignores the session.
            runWithProject { _, git ->
                val lines =
                    buildList {
                        // A null branch is shown as "(detached)" rather than being left out, so
                        // the first line is always the branch line.
                        add("branch: ${git.branch ?: "(detached)"}")
                        // The ahead and behind counts are printed only alongside an upstream;
                        // without an upstream the line is skipped entirely.
                        git.upstreamName?.let { add("upstream: $it (ahead ${git.ahead}, behind ${git.behind})") }
                        // This flag and the upstream line are checked separately, so both can
                        // appear, or neither.
                        if (git.hasUnpublishedCommits) add("unpublished: the branch has no upstream yet")
                        // The hint points to git_commit and git_abort_merge, the two ways out of a
                        // merge that these tools offer.
                        if (git.merging) add("merge: in progress (resolve the conflicts, then git_commit, or git_abort_merge)")
                        // Each change is written as "<code> <pathLabel>" and then made
                        // project-relative, matching the paths that the other tools accept.
                        git.changes.forEach { change ->
                            add(git.relativeChangeLine("${change.change.code} ${change.pathLabel}"))
                        }
                        // This line replaces an empty change list; the branch and merge lines
                        // above it are still printed.
                        if (git.changes.isEmpty()) add("working tree clean")
                    }
                // Once the project check has passed, the result is always text, never an error.
                McpToolResult.text(lines.joinToString("\n"))
            }
        }

    // --- git_diff ----------------------------------------------------------------------------------------------

    private fun gitDiffTool() =
        newTool(
            name = "git_diff",
            description =
                "Unified diff of uncommitted changes against the last commit, for one `path` or the whole " +
                    "project. New (not tracked) files aren't included; read them from disk.",
            schema = """{"type":"object","properties":{"path":{"type":"string"}},"additionalProperties":false}""",
            tier = McpToolTier.READ,
            untrustedSource = "the repository's changes",
        ) { arguments ->
            runWithProject { session, git ->
                DiffHandler(arguments, this@GitMcpTools).run(session, git)
            }
        }

    // --- git_log -------------------------------------------------------------------------------------------------------

    private fun gitLogTool() =
        newTool(
            name = "git_log",
            description =
                "Recent commits of the open project, newest first: short hash, date, author, subject and " +
                    "the files each changed (`M`/`A`/`D`/`R old → new`, project-relative). `path` limits it " +
                    "to one file's history; `limit` defaults to 15 (max 100).",
            schema = """{"type":"object","properties":{"path":{"type":"string"},"limit":{"type":"integer","minimum":1,"maximum":100}},"additionalProperties":false}""",
            tier = McpToolTier.READ,
            untrustedSource = "the repository's history (commit messages and authors)",
        ) { arguments ->
            runWithProject { session, git -> LogHandler(arguments, this@GitMcpTools).run(session, git) }
        }

    // --- git_branches ---------------------------------------------------------------------------------------

    private fun gitBranchesTool() =
        newTool(
            name = "git_branches",
            description = "Local and remote branches, the current one marked `*`, with ahead/behind against their upstream.",
            schema = """{"type":"object","properties":{},"additionalProperties":false}""",
            tier = McpToolTier.READ,
        ) {
            // BranchesAction takes no arguments, matching the empty schema, and is called directly
            // as a function on the session and the snapshot.
            runWithProject { session, git -> BranchesAction()(session, git) }
        }

    // --- git_conflict -------------------------------------------------------------------------------------

    private fun gitConflictTool() =
        newTool(
            name = "git_conflict",
            description =
                "For a file in conflict (`C` in git_status): the common ancestor (BASE), this branch's " +
                    "version (OURS), the incoming version (THEIRS), and the working copy with conflict markers. " +
                    "Units are Dev Scenario flow files (.ds, one step per line); scenarios and chains are JSON. " +
                    "Merge so both " +
                    "sides' intent survives, then call git_resolve_conflict.",
            schema = """{"type":"object","properties":{"path":{"type":"string"}},"required":["path"],"additionalProperties":false}""",
            tier = McpToolTier.READ,
        ) { arguments ->
            runWithProject { session, git -> ConflictHandler(arguments, this@GitMcpTools).run(session, git) }
        }

    // --- git_commit / git_push / git_update / git_switch_branch / git_create_branch ---------------------

    private fun gitCommitTool() =
        newTool(
            name = "git_commit",
            description =
                "Commit changes with `message`. `paths` (project-relative, from git_status) limits the " +
                    "commit; without it every change is committed, new files included. `amend: true` rewrites " +
                    "the last commit (only before it's pushed). Show the user what you'll commit first.",
            schema = """{"type":"object","properties":{"message":{"type":"string"},"paths":{"type":"array","items":{"type":"string"}},"amend":{"type":"boolean"}},"required":["message"],"additionalProperties":false}""",
            tier = McpToolTier.CONTROL,
        ) { arguments ->
            runWithProject { session, git -> CommitHandler(arguments, this@GitMcpTools).run(session, git) }
        }

    /**
     * The schema has no properties, so push always works on the current branch and never takes a
     * remote or branch name from the caller.
     */
    private fun gitPushTool() =
        newTool(
            name = "git_push",
            description =
                "Push the current branch to its remote (the first push sets the upstream). If the remote has " +
                    "newer commits it's rejected: call git_update first.",
            schema = """{"type":"object","properties":{},"additionalProperties":false}""",
            tier = McpToolTier.CONTROL,
        ) {
            // Only this instance is passed to the handler, with no arguments, since the tool
            // accepts none.
            runWithProject { session, git -> PushHandler(this@GitMcpTools).run(session, git) }
        }

    /**
     * git_update is a CONTROL tool, and its description sends the caller to git_conflict,
     * git_resolve_conflict and git_commit when the merge stops.
     */
    private fun gitUpdateTool() =
        newTool(
            name = "git_update",
            description =
                "Update the project: fetch and merge the current branch's upstream. On conflicts it stops " +
                    "and lists the files; resolve each with git_conflict + git_resolve_conflict, then git_commit.",
            schema = """{"type":"object","properties":{},"additionalProperties":false}""",
            tier = McpToolTier.CONTROL,
        ) {
            // UpdateAction receives this instance and no arguments, and is called as a function on
            // the session and the snapshot.
            runWithProject { session, git -> UpdateAction(this@GitMcpTools)(session, git) }
        }

    /**
     * The branch argument is required by the schema; an empty string still passes the schema,
     * since it sets no minimum length.
     */
    private fun gitSwitchBranchTool() =
        newTool(
            name = "git_switch_branch",
            description =
                "Switch to `branch` (local, or a remote one like `origin/x`, which gets a tracking local " +
                    "branch). Fails while there are uncommitted changes that would be overwritten.",
            schema = """{"type":"object","properties":{"branch":{"type":"string"}},"required":["branch"],"additionalProperties":false}""",
            tier = McpToolTier.CONTROL,
        ) { arguments ->
            runWithProject { session, git -> CheckoutAction(this@GitMcpTools, arguments)(session, git) }
        }

    /**
     * The name argument is required; the handler gets the raw arguments together with this
     * instance.
     */
    private fun gitCreateBranchTool() =
        newTool(
            name = "git_create_branch",
            description = "Create a branch named `name` from the current commit and switch to it.",
            schema = """{"type":"object","properties":{"name":{"type":"string"}},"required":["name"],"additionalProperties":false}""",
            tier = McpToolTier.CONTROL,
        ) { arguments ->
            runWithProject { session, git -> BranchCreateHandler(arguments, this@GitMcpTools).run(session, git) }
        }

    // --- git_resolve_conflict / git_undo / git_abort_merge -----------------------------------------

    private fun gitResolveConflictTool() =
        newTool(
            name = "git_resolve_conflict",
            description =
                "Write the merged `content` of a conflicted file at `path` and mark it resolved. The content " +
                    "must be the whole file with no conflict markers. After every conflict is resolved, call " +
                    "git_commit.",
            schema = """{"type":"object","properties":{"path":{"type":"string"},"content":{"type":"string"}},"required":["path","content"],"additionalProperties":false}""",
            tier = McpToolTier.CONTROL,
        ) { arguments ->
            runWithProject { session, git -> ResolveConflictTool(arguments, this@GitMcpTools).runWith(session, git) }
        }

    /**
     * The schema requires at least one path, so an empty list is rejected by the schema rather
     * than undoing every change.
     */
    private fun gitUndoTool() =
        newTool(
            name = "git_undo",
            description =
                "Undo the uncommitted changes of whole files (`paths`, project-relative as git_status lists " +
                    "them): a changed file goes back to the last commit, a new file is deleted, a deleted file " +
                    "comes back. Conflicts can't be undone here. The app shows a notification with Restore, so " +
                    "the user can take it back, except when the files hold over 64 MB in all: then there is no " +
                    "Restore and the result says so. Use it to back out your own edits; show the user what will " +
                    "be undone (git_diff) first.",
            schema = """{"type":"object","properties":{"paths":{"type":"array","items":{"type":"string"},"minItems":1}},"required":["paths"],"additionalProperties":false}""",
            tier = McpToolTier.CONTROL,
        ) { arguments ->
            runWithProject { session, git -> UndoAction(this@GitMcpTools, arguments)(session, git) }
        }

    /**
     * This is the only DESTRUCTIVE tool; its description limits its use to when the user asks.
     */
    private fun gitAbortMergeTool() =
        newTool(
            name = "git_abort_merge",
            description =
                "Abandon the merge in progress and go back to before the update. Resolutions made so far are " +
                    "lost. Only when the user asks.",
            schema = """{"type":"object","properties":{},"additionalProperties":false}""",
            tier = McpToolTier.DESTRUCTIVE,
        ) {
            // Like push and update, abort takes no arguments and acts only on the session's
            // current merge.
            runWithProject { session, git -> AbortMergeAction(this@GitMcpTools)(session, git) }
        }
}
