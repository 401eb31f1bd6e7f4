package app.mcp.tools

/** One `fun name(p: Type) { ... }` declaration of a functions unit. */
data class FunctionDecl(val name: String, val params: List<Param>) {
    /** A declared parameter, e.g. `p: Type`. */
    data class Param(val name: String, val type: ParamType)

    /** A parameter's declared type, by the name written after the colon. */
    data class ParamType(val name: String)
}
