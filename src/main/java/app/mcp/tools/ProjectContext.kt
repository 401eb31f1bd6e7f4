package app.mcp.tools

import kotlinx.coroutines.flow.StateFlow
import java.io.File

/**
 * The open project as the git_ tools and ci_workflow see it: its folder and Git session. The start
 * builds one from the [AppState]; without an open project both [gitSession] and [project] are null.
 */
class ProjectContext(appState: AppState) {
    private val session: GitSession? = appState.projectDir?.let { GitSession(it, appState::reloadStore) }

    /** The open project and its live Git state, or null when no project is open. */
    val project: OpenProject? = session?.let { OpenProject(it.folder, it.state) }

    /** The open project's Git session, or null when no project is open. */
    fun gitSession(): GitSession? = session

    /** The project [folder] and its repository's live [gitState]. */
    data class OpenProject(val folder: File, val gitState: StateFlow<GitState>)
}
