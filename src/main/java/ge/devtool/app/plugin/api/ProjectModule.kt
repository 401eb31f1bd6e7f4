package ge.devtool.app.plugin.api

/** A module of the project, for plugins. */
data class ProjectModule(val id: String, val name: String)
