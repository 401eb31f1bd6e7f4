package app.mcp.tools

// The names the scenario, chain, tag, suite, preset and regression tools use for the project
// store ([AppState.store]) and its stores.

val AppState.scenarioStore: ScenarioStore get() = store.scenarioView

val AppState.session: ScenarioStore get() = store.scenarioView

val AppState.plan: ProjectStore get() = store

val AppState.lists: ScenarioStore get() = store.scenarioView

val AppState.caseKeys: ScenarioStore get() = store.scenarioView

val AppState.watcherRegistry: ProjectStore get() = store

fun AppState.store(): ProjectStore = store

fun AppState.chains(): ProjectStore = store

val AppState.tagStore: TagStore get() = store.tagStore

val AppState.suiteStore: SuiteStore get() = store.suiteStore

val AppState.suites: SuiteStore get() = store.suiteStore

val AppState.suitePlan: SuiteStore get() = store.suiteStore

val AppState.runPresetStore: RunPresetStore get() = store.runPresetStore

val AppState.presetStore: RunPresetStore get() = store.runPresetStore

val AppState.presetLists: RunPresetStore get() = store.runPresetStore
