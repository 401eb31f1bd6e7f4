package app.mcp.tools

/** Regexes that find command names in .ds text. */
object CommandPatterns {
    /** A command call at a step's start; group 1 is the command name. */
    fun commandNamePattern(): Regex = TODO("flow language")

    /** A command call written with a prefix; group 2 is the command name. */
    fun prefixedCommandPattern(): Regex = TODO("flow language")
}
