package app.mcp.tools

/** Reads the program's window: a flat snapshot of its elements, or its layers as trees (call on the EDT). */
object UiTreeSource {
    /** Every element of every window, in tree order. */
    fun snapshot(): List<UiElement> = TODO("desktop UI")

    /** One root per layer: each window, and each dialog and popup above it. */
    fun roots(): List<UiNode> = TODO("desktop UI")
}

/** One element of the window's element tree; layer roots are marked popup or dialog. */
data class UiNode(
    val isPopup: Boolean,
    val isDialog: Boolean,
    val focused: Boolean,
    val children: List<UiNode> = emptyList(),
)

/** Writes [UiNode] trees as ui_tree text: one line per element, `[id] role "text" (desc) @x,y wxh flags`. */
object UiTreeFormatter {
    /** One element on one line. */
    fun describe(node: UiNode): String = TODO("desktop UI")

    /** The subtree of element [scope] (all of [roots] when null), or null when no element has that id. */
    fun findSubtree(roots: List<UiNode>, scope: String?): List<UiNode>? = TODO("desktop UI")

    /** The lines of [subtree], only clickable and input elements when [interactiveOnly]. */
    fun format(subtree: List<UiNode>, interactiveOnly: Boolean): String = TODO("desktop UI")
}

/** Says what an action changed between two snapshots: dialogs and popups opened or closed, focus. */
object ResultDescriber {
    fun describe(before: List<UiElement>, after: List<UiElement>): String = TODO("desktop UI")
}
