package app.mcp.tools

/**
 * Reviews a scenario: its units' lint warnings, likely copies of existing units, placement
 * issues, retry loops that reset the app, and dismissInterruptingDialogs left on at the end.
 */
object LintEngine {
    /** The review of [scenario] against [snapshot]; [materializedApps] holds the ids of the units to lint (those a call adds), null for all. */
    fun evaluate(scenario: ScenarioDefinition, snapshot: LintSnapshot, materializedApps: Set<String>?): LintReport =
        TODO("flow language")
}
