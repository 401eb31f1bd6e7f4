package ge.devtool.app.e2e.engine

/**
 * Reads .ds source (one step per line) into commands. [acceptAssertions] lets assertion steps
 * through, [emitSemanticLocatorDiagnostics] adds the lint's locator notes, [lenient] reads past
 * steps it does not know.
 */
class FlowCommandParser(
    private val acceptAssertions: Boolean = true,
    private val emitSemanticLocatorDiagnostics: Boolean = false,
    private val lenient: Boolean = false,
) {
    /** The flow's steps; throws IllegalArgumentException with a readable message on bad source. */
    fun parse(flow: E2eFlowInput): List<E2eCommand> = TODO("flow language")

    /** The steps inside the flow's declarations, as two halves that the caller scans both of. */
    fun parseDeclarations(flow: E2eFlowInput): Pair<List<E2eCommand>, List<E2eCommand>> =
        TODO("flow language")
}
