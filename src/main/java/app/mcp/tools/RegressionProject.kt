package app.mcp.tools

import ge.devtool.app.model.ConnectedDevice

/**
 * A snapshot of what suite and regression runs read: scenarios, chains, the tag list, the
 * regression list ([groups], also [items]), run presets, devices and suites.
 */
data class RegressionProject(
    val scenarios: List<ScenarioDefinition> = emptyList(),
    val tags: List<Tag> = emptyList(),
    val chains: List<ChainDefinition> = emptyList(),
    val groups: List<RegressionItem> = emptyList(),
    val presets: List<RunPreset> = emptyList(),
    val devices: List<ConnectedDevice> = emptyList(),
    val suites: List<Suite> = emptyList(),
) {
    /** The regression list in order. */
    val items: List<RegressionItem> get() = groups
}
