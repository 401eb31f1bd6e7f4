package app.mcp.tools

/** A saved flow (unit) as list_flows and get_flow show it: its module's id and name, and its `.ds` [source]. */
data class Flow(
    val id: String,
    val name: String,
    val moduleId: String?,
    val moduleName: String?,
    val source: String,
) {
    fun id(): String = id

    fun name(): String = name

    fun moduleId(): String? = moduleId

    /** What get_flow's handler shows under the heading: the flow's `.ds` text. */
    fun description(): String = source
}
