/*
 * Gathers the project's MCP tools into one list by calling the factory functions of the test data,
 * profile, request key, translation and run settings tool groups. Each factory receives only the
 * session or stores passed to it here.
 */
package app.mcp.tools

import ge.devtool.app.plugin.api.mcp.McpTool

/**
 * The MCP tools a project exposes. Each tool reaches its own project via [AppState],
 * so the catalog is built for one session.
 */
internal object McpToolCatalog {

    /**
     * Each call asks every factory again. The list order is the order of the calls below, so the
     * test data delete tool comes last.
     */
    fun allTools(
        session: AppState,
        appProfiles: AppProfileState,
        paramProfiles: ParamProfileStore,
        registry: TranslationRepository,
    ): List<McpTool> = listOf(
        TestDataTools.testDataTool(session, appProfiles, paramProfiles, registry),
        TestDataTools.checkTranslationsTool(registry),
        ProfileTools.listAppProfilesTool(appProfiles),
        ProfileTools.saveAppProfileTool(appProfiles),
        ProfileTools.listParamProfilesTool(paramProfiles),
        ProfileTools.saveParamProfileTool(paramProfiles),
        ProfileTools.listParamSourcesTool(paramProfiles),
        RequestKeyTools.setRequestKeyTool(paramProfiles),
        RequestKeyTools.testRequestKeyTool(paramProfiles),
        TranslationTools.createAddAppTool(registry),
        TranslationTools.createAddLanguageTool(registry),
        TranslationTools.createAddKeysTool(registry),
        TranslationTools.createSetTranslationsTool(registry),
        RunSettingsTools.createSelectActiveTool(appProfiles, paramProfiles, registry),
        RunSettingsTools.createBindRunSettingsTool(session, registry),
        TestDataTools.deleteTestDataTool(appProfiles, paramProfiles, registry),
    )

}
