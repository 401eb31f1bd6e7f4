package app.mcp.tools

import kotlinx.coroutines.flow.first

/** Suspends until run [id] is absent from the registry or no longer RUNNING; returns its record, if any. */
internal suspend fun findRunRecord(state: AppState, id: String): RunRecord? =
    state
        .runner()
        .registry()
        .records()
        .first { runs -> runs[id]?.status() != RunStatus.RUNNING }[id]
