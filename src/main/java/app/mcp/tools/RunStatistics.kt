package app.mcp.tools

/** Pass rate and verdict over a unit's, scenario's or chain's recent runs (get_run_history). */
object RunStatistics {
    /** The [runs] looked at (oldest first) and how many of them passed. */
    data class Summary(val runs: List<RunRecord>) {
        val total: Int get() = runs.size
        val passed: Int get() = runs.count { it.passed }

        /** The pass rate in whole percent, rounded (2 of 3 gives 67). */
        val passPercent: Int get() = if (total == 0) 0 else Math.round(passed * 100.0 / total).toInt()
    }

    fun summarize(runs: List<RunRecord>): Summary = Summary(runs)

    /**
     * One word or phrase for the runs: passing, failing, broken since a run (its time through
     * [formatTime]), new failure, flaky or fixed.
     */
    fun verdict(summary: Summary, formatTime: (Long) -> String): String {
        val runs = summary.runs
        val last = runs.lastOrNull() ?: return "no runs"
        // Each place where a run's outcome differs from the one before it.
        val changes = runs.zipWithNext().count { (a, b) -> a.passed != b.passed }
        val streak = runs.takeLastWhile { it.passed == last.passed }
        return when {
            changes == 0 -> if (last.passed) "passing" else "failing"
            changes > 1 -> "flaky"
            last.passed -> "fixed"
            streak.size == 1 -> "new failure"
            else -> "broken since ${formatTime(streak.first().startedAt)}"
        }
    }
}
