/*
 * Every property and function here hands back the same AppState.store under another name. The four
 * delete helpers pass their ids and label straight to the store's matching delete and return its
 * Deletion, which may be null.
 */
package app.mcp.tools

// The names the tools use for the one project store ([AppState.store]).

val AppState.project: ProjectStore get() = store

fun AppState.project(): ProjectStore = store

val AppState.catalog: ProjectStore get() = store

fun AppState.catalog(): ProjectStore = store

val AppState.workspace: ProjectStore get() = store

fun AppState.fileTree(): ProjectStore = store

fun AppState.fileOperations(): ProjectStore = store

fun AppState.deleteUnits(ids: List<String>, label: String): Deletion? = store.deleteUnits(ids, label)

fun AppState.deleteFolder(id: String, label: String): Deletion? = store.deleteFolder(id, label)

fun AppState.deleteScenario(id: String, label: String): Deletion? = store.deleteScenario(id, label)

fun AppState.deleteChain(id: String, label: String): Deletion? = store.deleteChain(id, label)
