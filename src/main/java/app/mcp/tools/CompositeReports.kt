package app.mcp.tools

import ge.devtool.app.plugin.api.mcp.McpToolResult

/** get_run_report's scenario and chain reports: the same reports run_scenario and run_chain give. */
object CompositeReports {
    fun report(appState: AppState, scenario: ScenarioDefinition, run: ScenarioRun): McpToolResult =
        DevScenarioTools.scenarioResult(appState, scenario, run)

    fun report(appState: AppState, chain: ChainDefinition, run: ChainRun): McpToolResult =
        DevScenarioTools.chainResult(appState, chain, run)
}
