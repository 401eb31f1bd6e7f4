package app.mcp.tools

import ge.devtool.app.e2e.engine.E2eCommand

/**
 * `forEach("a", "b") { tap(it) }`: when run, runs the block once per item, in order; in each
 * [iterations] entry the name `it` already stands for that item. [items] are kept as written
 * (an `@reference` stays `@reference`).
 */
class ForEachCommand(
    val items: List<String>,
    val iterations: List<List<E2eCommand>>,
    override val line: Int = 0,
) : E2eCommand {
    override val commandType: String get() = "forEach"

    /** The repeated steps, every iteration's in order. */
    fun body(): List<E2eCommand> = iterations.flatten()
}
