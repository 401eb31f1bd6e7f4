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

    /** The places of the project's own things, by kind, with their feature titles. */
    private val projectPlaces = linkedMapOf("unit" to "Unit source", "scenario" to "Scenario steps", "chain" to "Chain steps")

    fun features(): List<Feature> =
        listOf(Feature("home", "home", "Home", "page.home", listOf("nav.home"), emptyList())) +
            projectPlaces.map { (kind, title) -> Feature(kind, "project", title, "page.$kind", listOf("nav.$kind"), listOf(kind)) } +
            Destinations.sections.map { (key, title) ->
                Feature("settings.$key", "settings", title, "page.settings:$key", listOf("nav.settings:$key"), emptyList())
            }

    /** The window's landmarks no feature reaches: prompts only the user answers. */
    val notInTour = listOf("approval (MCP request prompt)", "approval (agent session prompt)")

    /** How a person sees the element of one step. */
    fun describeElement(step: String): String {
        val place = step.removePrefix("nav.")
        val label = when {
            place == "home" -> "\"Home\""
            place in projectPlaces -> "a $place (\"${place.replaceFirstChar(Char::uppercase)} <name>\")"
            else -> "\"Settings: ${Destinations.sections[place.removePrefix("settings:")] ?: place}\""
        }
        return "$label in the places list"
    }
}

/** The colours (theme → name → #AARRGGBB) and sizes (dp, sp) the window draws with. */
object DesignTokens {
    private val themes = linkedMapOf(
        "dark" to listOf("#FF1E1F22", "#FF2B2D31", "#FFE6E6E6", "#FF9DA0A6", "#FF4C8DFF", "#FFFF6B6B", "#FF3A3D43"),
        "light" to listOf("#FFF7F7F8", "#FFFFFFFF", "#FF1D1D1F", "#FF6E6E73", "#FF0A64D8", "#FFC62828", "#FFE0E0E3"),
        "glass" to listOf("#FFE8EEF6", "#FFF6F9FD", "#FF17202B", "#FF5E6B7A", "#FF2F7DF6", "#FFD93B3B", "#FFCAD6E4"),
        "glass_dark" to listOf("#FF141A22", "#FF1E2733", "#FFE3EAF2", "#FF8A97A8", "#FF5AA0FF", "#FFFF7070", "#FF2E3A4A"),
        "track_day" to listOf("#FFFFFBF2", "#FFFFFFFF", "#FF222222", "#FF707070", "#FFE06C00", "#FFC62828", "#FFE9E2D0"),
        "track_night" to listOf("#FF101010", "#FF1C1C1C", "#FFF2F2F2", "#FF9A9A9A", "#FFFF9A2E", "#FFFF6B6B", "#FF333333"),
    )

    /** The names of a theme's colours, in the order [themes] lists them. */
    private val colourNames = listOf("background", "surface", "text", "muted", "accent", "danger", "border")

    fun colours(): Map<String, Map<String, String>> = themes.mapValues { (_, values) -> colourNames.zip(values).toMap() }

    fun sizes(): Map<String, Float> = linkedMapOf(
        "gap" to 8f,
        "padding" to 12f,
        "navWidth" to 220f,
        "bannerHeight" to 36f,
        "textSize" to 13f,
        "titleSize" to 18f,
    )

    /** The colours of [theme] (UNSET follows light). */
    fun of(theme: ThemeChoice): Map<String, String> =
        colours()[theme.takeUnless { it == ThemeChoice.UNSET }?.name?.lowercase() ?: "light"]!!
}
