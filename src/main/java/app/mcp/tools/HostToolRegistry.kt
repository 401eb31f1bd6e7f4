/*
 * Assembles the host's MCP tool list from the session, a CI context, a supplier of translation
 * lists and a supplier of the project directory. createTools makes one LintProvider, passes it
 * into the built-in list, then appends the CI workflow tool. That tool gets its project reference
 * as a lambda over the CI context rather than as a resolved value. The built-in list ends with
 * whatever SuiteMcpTools.listTools returns for the session.
 */
package app.mcp.tools

import ge.devtool.app.plugin.api.mcp.McpTool
import java.io.File

/**
 * Builds the project host's native MCP tool set.
 */
object HostToolRegistry {
    /**
     * One LintProvider, with one LintOptions, is shared by the save, update and review tools.
     * Each createTools call builds fresh state.
     */
    fun createTools(
        projectSession: AppState,
        ciContext: ProjectContext,
        translationContext: () -> Map<String, List<String>>,
        getProjectDir: () -> File?,
    ): List<McpTool> =
        createBuiltinTools(
            projectSession,
            LintProvider(projectSession, translationContext, LintOptions()),
            getProjectDir,
        ) +
            CiWorkflowTool.buildTool(projectSession) { CiWorkflowTool.resolveProjectRef(ciContext) }

    /**
     * Tools come back in the order written here. The directory supplier reaches only
     * ProjectStructureTool, SdkSetupTool takes no session, and the suite tools are appended after
     * the fixed entries.
     */
    private fun createBuiltinTools(
        projectSession: AppState,
        reviewContext: LintProvider,
        getProjectDir: () -> File?,
    ): List<McpTool> =
        listOf(
            ProjectStructureTool.createTool(projectSession, getProjectDir),
            ScenarioToolSet.saveScenarioTool(projectSession, reviewContext),
            ScenarioToolSet.saveChainTool(projectSession),
            ScenarioToolSet.updateScenarioTool(projectSession, reviewContext),
            SetTagsTool.buildTool(projectSession),
            ProjectTags.tool(projectSession),
            ScenarioFolderTools.createScenarioFolderTool(projectSession),
            RunPresetTool.createTool(projectSession),
            SuiteTool.buildTool(projectSession),
            ScenarioReviewTools.buildTool(projectSession, reviewContext),
            ScenarioToolSet.updateChainTool(projectSession),
            MoveTools.moveFlowTool(projectSession),
            MoveTools.moveScenarioTool(projectSession),
            MoveTools.moveChainTool(projectSession),
            DevScenarioTools.setRegressionTool(projectSession),
            DevScenarioTools.runScenarioTool(projectSession),
            DevScenarioTools.runChainTool(projectSession),
            SdkSetupTool.createTool(),
        ) + SuiteMcpTools.listTools(projectSession)
}
