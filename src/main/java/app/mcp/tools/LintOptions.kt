package app.mcp.tools

/**
 * The review state one set of save/update/review tools shares (HostToolRegistry builds one per
 * createTools call).
 */
class LintOptions
