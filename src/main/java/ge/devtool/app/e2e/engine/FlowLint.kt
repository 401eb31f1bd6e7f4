package ge.devtool.app.e2e.engine

/** The lint rules a flow's steps are checked against before it is saved. */
object FlowLint {
    /**
     * Warnings on [commands]; [translations] is the translation lint context the
     * "literal-translation" rule compares tapped literals against.
     */
    fun lint(commands: List<E2eCommand>, translations: Map<String, List<String>>): List<LintFinding> =
        TODO("flow language")
}
