package app.mcp.tools

/**
 * What a scenario review reads at one moment: the device state the runs last saw, the translation
 * lint context and the shared [options], and the project's [units], [modules], [folders] (unit
 * packages and scenario folders) and [scenarios].
 */
data class LintSnapshot(
    val foregroundApp: String?,
    val currentScreen: String?,
    val visited: Set<String>,
    val floats: List<String>,
    val translations: Map<String, List<String>>,
    val options: LintOptions,
    val units: List<FileEntry> = emptyList(),
    val modules: List<ModuleEntry> = emptyList(),
    val folders: List<FolderEntry> = emptyList(),
    val scenarios: List<ScenarioDefinition> = emptyList(),
)
