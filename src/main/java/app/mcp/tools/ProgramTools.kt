package app.mcp.tools

import ge.devtool.app.plugin.api.mcp.McpTool

/**
 * Every tool the program serves over MCP, built once for the open project: the start and the
 * tests call this one function.
 */
object ProgramTools {
    fun all(appState: AppState, projectContext: ProjectContext): List<McpTool> {
        // The translation lint context: what the lint compares tapped literals against.
        val translationContext = { TranslationContextBuilder.build(appState.translations.apps.value) }
        return FlowMcpTools.listTools(
            appState,
            projectContext,
            translationContext,
            selectedDevice = { appState.selectedDeviceInfo() },
            repoRoot = { appState.projectDir },
        ) +
            McpToolCatalog.allTools(appState, appState.appProfiles, appState.paramProfiles, appState.translations) +
            GitMcpTools.toolsFor(projectContext) +
            UiTools.actionTools() +
            UiTools.designTools() +
            UiTools.readTools(appState) +
            ScreenTools.createTools(appState) +
            ScreenshotTools.createTools { appState.projectDir } +
            FindElementsTool.createTools(appState) +
            CheckDriverTool.tool(appState, appState.appProfiles) +
            RunHistoryTools.tools(appState)
    }
}
