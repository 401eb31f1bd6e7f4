package ge.devtool.app.e2e.engine

/** One parsed step of a .ds flow; the runner runs it, the lint and the risk classifier read it. */
interface E2eCommand {
    /** The step's command name as written in the flow, e.g. "tap", "shell", "openLink". */
    val commandType: String

    /** The step's 1-based line in the source it was parsed from (0 when unknown). */
    val line: Int get() = 0
}
