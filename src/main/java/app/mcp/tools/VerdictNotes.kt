package app.mcp.tools

/** The note a save reply ends with (SaveFlowTool, UpdateFlowTool). */
internal val FlowLintGate.Verdict.note: String get() = savedNote

/** The note the audit entry of a save ends with (SaveFlowTool, UpdateFlowTool). */
internal val FlowLintGate.Verdict.logNote: String get() = auditNote
