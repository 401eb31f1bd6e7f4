package app.mcp.tools

/**
 * Builds a [LintSnapshot] from the [AppState], a translations source and the lint options,
 * and lints scenarios against it through [LintEngine].
 */
internal class LintProvider(private val provider: () -> LintSnapshot) {

    /** Builds the provider over the running device state and the translations source. */
    constructor(
        appState: AppState,
        lintSource: () -> Map<String, List<String>>,
        options: LintOptions,
    ) : this({
        // Runs on every provider() call, so each lint reads the device values and calls lintSource
        // anew.
        LintSnapshot(
            foregroundApp = appState.deviceState.foregroundApp.value,
            currentScreen = appState.deviceState.currentScreen.value,
            visited = appState.deviceState.visited.value,
            floats = appState.deviceState.floats.value,
            translations = lintSource(),
            options = options,
            units = appState.store.files.value,
            modules = appState.store.modules.value,
            folders = appState.store.folders.value,
            scenarios = appState.store.scenarios.value,
        )
    })

    /** Lints [scenario] against a fresh snapshot. */
    fun evaluate(scenario: ScenarioDefinition, materializedApps: Set<String>? = null): LintReport {
        // A new snapshot per call, so repeated evaluations reflect any state change in between.
        return LintEngine.evaluate(scenario, provider(), materializedApps)
    }

    /**
     * Formats the lint block for Reply, or an empty string when nothing is reported: safe to
     * append unconditionally.
     */
    fun formatLintNote(scenario: ScenarioDefinition, addedIds: Set<String>?): String =
        JsonEncoder.encode(evaluate(scenario, addedIds)).takeIf { it.isNotEmpty() }?.let { "\n$it" }.orEmpty()
}
