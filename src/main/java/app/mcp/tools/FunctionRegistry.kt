package app.mcp.tools

import ge.devtool.app.e2e.engine.ds.DsFunctionException

/** The project's functions (from the functions units among [files]), for inlining calls into flows. */
class FunctionRegistry private constructor(private val files: List<FileEntry>) {

    /**
     * [source] with every call of a project function replaced by that function's steps;
     * [context] names where the flow comes from in messages. Throws [DsFunctionException].
     */
    fun inlineFlow(source: String, context: String?): String = TODO("flow language")

    companion object {
        /** The registry over [files]' sources. */
        fun of(files: List<FileEntry>): FunctionRegistry = FunctionRegistry(files)

        /** Every function declared in the functions units among [files]. */
        fun unitsOf(files: List<FileEntry>): List<FunctionDecl> =
            files.filter { FlowUnits.hasFunctions(it.source) }.flatMap { FlowUnits.parseUnits(it.source, it.path) }
    }
}
