package app.mcp.tools

/** Name comparison for units, scenarios and chains: names match trimmed and ignoring case. */
object NameMatcher {
    fun matches(a: String, b: String): Boolean = a.trim().equals(b.trim(), ignoreCase = true)

    fun sameName(a: String, b: String): Boolean = matches(a, b)

    /** The scenario in module [moduleId] and folder [folderId] named [name], other than [excludeId]. */
    fun findScenarioByName(
        scenarios: List<ScenarioDefinition>,
        moduleId: String?,
        folderId: String?,
        name: String,
        excludeId: String? = null,
    ): ScenarioDefinition? = scenarios.firstOrNull {
        it.id != excludeId && it.module == moduleId && it.folder == folderId && matches(it.name, name)
    }

    fun findByName(
        items: List<ScenarioDefinition>,
        moduleId: String?,
        folderId: String?,
        value: String,
        excludeId: String? = null,
    ): ScenarioDefinition? = findScenarioByName(items, moduleId, folderId, value, excludeId)
}
