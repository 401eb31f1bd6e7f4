package app.mcp.tools

/**
 * How a step finds an element: by [text], [id], [description] or a [textRegex], narrowed by
 * `.index(n)` and the relative modifiers (each naming an anchor element's selector).
 */
data class Selector(
    val text: String? = null,
    val id: String? = null,
    val description: String? = null,
    val textRegex: String? = null,
    val index: Int? = null,
    val childOf: Selector? = null,
    val below: Selector? = null,
    val above: Selector? = null,
    val leftOf: Selector? = null,
    val rightOf: Selector? = null,
    val containsChild: Selector? = null,
    val siblingOf: Selector? = null,
)
