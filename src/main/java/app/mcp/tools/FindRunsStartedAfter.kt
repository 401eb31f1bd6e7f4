package app.mcp.tools

import kotlinx.coroutines.flow.first

/**
 * Suspends until run [id] is in the registry with a start time at/after [since];
 * returns the whole registry snapshot at that point.
 */
internal suspend fun findRunsStartedAfter(state: AppState, id: String, since: Long): Map<String, RunRecord> =
    state
        .runner()
        .registry()
        .records()
        .first { runs ->
            runs[id]?.let { it.startedAt >= since } ?: false
        }
