package app.mcp.tools

/**
 * One element of a screen, in any of three uses: a desktop-UI element (`name`, `enabled`), an iOS
 * session element (`text`, `id`, `hint`, `rect` in points, flags), and a driver match (`index`,
 * `className`, `contentDescription`, `bounds` as left, top, right, bottom, `isOnScreen`).
 */
data class UiElement(
    val index: Int = 0,
    val name: String = "",
    val className: String? = null,
    val text: String? = null,
    val id: String? = null,
    val contentDescription: String? = null,
    val hint: String = "",
    val bounds: List<Int>? = null,
    val rect: Rect = Rect(),
    val enabled: Boolean = true,
    val selected: Boolean = false,
    val focused: Boolean = false,
    val isOnScreen: Boolean = false,
) {
    /** A rectangle by its origin and size (points on iOS). */
    data class Rect(
        val left: Double = 0.0,
        val top: Double = 0.0,
        val width: Double = 0.0,
        val height: Double = 0.0,
    )
}
