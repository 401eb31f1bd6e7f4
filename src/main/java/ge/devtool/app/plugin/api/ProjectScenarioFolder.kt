package ge.devtool.app.plugin.api

/** A scenario folder, for plugins: its slash [path] inside module [moduleName]. */
data class ProjectScenarioFolder(val id: String, val path: String, val moduleName: String?)
