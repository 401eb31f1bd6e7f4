package app.mcp.tools

import ge.devtool.app.e2e.engine.ds.DsFunctionException

/**
 * The functions known together (a unit and the project's other units). Building it throws
 * [DsFunctionException] when a function name is declared twice.
 */
class FlowSummary(val units: List<FunctionDecl>) {
    init {
        units.groupBy { it.name }.filterValues { it.size > 1 }.keys.firstOrNull()?.let { name ->
            throw DsFunctionException("Function '$name' is declared more than once.")
        }
    }
}
