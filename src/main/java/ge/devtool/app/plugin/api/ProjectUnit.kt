package ge.devtool.app.plugin.api

/** A saved unit (flow), for plugins. */
data class ProjectUnit(val id: String, val name: String, val moduleName: String?)
