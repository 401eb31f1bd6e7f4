package app.mcp.tools

/** The kind of a regression item: a scenario or a chain (the same kinds as [RefKind]). */
typealias RegressionItemType = RefKind

/** The run planner's item kind for a regression list entry's kind. */
fun itemTypeOf(kind: RefKind): RegressionItemType = kind
