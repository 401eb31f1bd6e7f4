package ge.devtool.app.e2e.engine

/**
 * One lint warning on a flow: its rule [code] (e.g. "literal-translation"), the step's [line] and
 * the [message]. Its encoded text carries "[<code>]".
 */
data class LintFinding(val code: String, val line: Int, val message: String)
