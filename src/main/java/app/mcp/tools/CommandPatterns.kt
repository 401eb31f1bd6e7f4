package app.mcp.tools

/** Regexes that find command names in .ds text. */
object CommandPatterns {
    private val commandName = Regex("(?m)^\\s*([A-Za-z_][A-Za-z0-9_]*)\\s*\\(")
    private val prefixedCommand = Regex("(\\{)\\s*([A-Za-z_][A-Za-z0-9_]*)\\s*\\(")

    /** A command call at a step's start; group 1 is the command name. */
    fun commandNamePattern(): Regex = commandName

    /** A command call written with a prefix (after a block's `{` on the same line); group 2 is the command name. */
    fun prefixedCommandPattern(): Regex = prefixedCommand
}
