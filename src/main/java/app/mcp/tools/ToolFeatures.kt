package app.mcp.tools

/** The features of the program's window the design tour visits, and how a person reaches each. */
object ToolFeatures {
    /** One feature: [steps] are the elements a person clicks to reach it, [needs] what it needs (unit, device, git, …). */
    data class Feature(
        val id: String,
        val area: String,
        val title: String,
        val landmark: String,
        val steps: List<String>,
        val needs: List<String>,
    )

    fun features(): List<Feature> = TODO("desktop UI")

    /** How a person sees the element of one step. */
    fun describeElement(step: String): String = TODO("desktop UI")
}

/** The colours (theme → name → #AARRGGBB) and sizes (dp, sp) the window draws with. */
object DesignTokens {
    fun colours(): Map<String, Map<String, String>> = TODO("desktop UI")

    fun sizes(): Map<String, Float> = TODO("desktop UI")
}
