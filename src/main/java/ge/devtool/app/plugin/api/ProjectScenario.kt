package ge.devtool.app.plugin.api

/** A scenario, for plugins: where it lives and its tags. */
data class ProjectScenario(
    val id: String,
    val folderId: String?,
    val moduleName: String?,
    val tags: List<String>,
)
