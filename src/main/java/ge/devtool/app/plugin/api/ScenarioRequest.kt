package ge.devtool.app.plugin.api

/** A plugin's request to create a scenario in module [moduleName] (and folder [folderId]). */
data class ScenarioRequest(
    val name: String,
    val moduleName: String,
    val folderId: String? = null,
    val steps: List<ScenarioStepRequest>,
    val externalKey: String? = null,
    val tags: List<String> = emptyList(),
)
