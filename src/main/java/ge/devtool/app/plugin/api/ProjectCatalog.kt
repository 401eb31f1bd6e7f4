package ge.devtool.app.plugin.api

/** What plugins see of the open project: modules, scenario folders, units and scenarios. */
data class ProjectCatalog(
    val modules: List<ProjectModule>,
    val folders: List<ProjectScenarioFolder>,
    val units: List<ProjectUnit>,
    val scenarios: List<ProjectScenario>,
)
