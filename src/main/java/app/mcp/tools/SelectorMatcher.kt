package app.mcp.tools

/**
 * Finds the elements a [Selector] picks on one screen, for every driver (Android dumps, iOS
 * sessions), so find_elements reports exactly what a run's `tap(…)` resolves.
 *
 * - `text` equals the element's label (its text, or its description when it has no text);
 *   `textRegex` matches the whole label; `id` equals the id or its part after `:id/` (Android);
 *   `description` equals the content description.
 * - `.childOf(a)`: inside an element that `a` matches (at any depth); `.containsChild(a)`: a
 *   direct child matches `a`; `.siblingOf(a)`: shares its parent with a match of `a`.
 * - `.below/.above/.leftOf/.rightOf(a)`: entirely on that side of the element `a` picks,
 *   nearest first.
 * - `.index(n)` picks the n-th on-screen match ([pick]); matches are listed on-screen first,
 *   so it is match `#n`.
 */
object SelectorMatcher {
    /** One element of a screen, with the position of its parent in the screen's list (-1 for a root). */
    data class Node(val element: UiElement, val parent: Int)

    /** The nodes of a uiautomator dump; the first node's bounds are the screen. */
    fun nodesOf(xml: String): List<Node> {
        val nodes = HierarchyParser.parse(xml).nodes
        val screen = nodes.firstOrNull()?.bounds?.let { listOf(it.left, it.top, it.right, it.bottom) }
        return nodes.map { n ->
            val bounds = n.bounds.takeIf(HierarchyParser::hasBounds)?.let { listOf(it.left, it.top, it.right, it.bottom) }
            val element = UiElement(
                className = n.className.ifEmpty { null },
                text = n.text.ifEmpty { null },
                id = n.id.ifEmpty { null },
                contentDescription = n.description.ifEmpty { null },
                bounds = bounds,
                enabled = n.enabled,
                selected = n.checked,
                isOnScreen = onScreen(bounds, screen),
            )
            Node(element, n.parent)
        }
    }

    /** True when [bounds] (left, top, right, bottom) enclose an area that overlaps [screen] (any, when null). */
    fun onScreen(bounds: List<Int>?, screen: List<Int>?): Boolean =
        bounds != null && bounds[2] > bounds[0] && bounds[3] > bounds[1] &&
            (screen == null || (bounds[0] < screen[2] && bounds[2] > screen[0] && bounds[1] < screen[3] && bounds[3] > screen[1]))

    /** The elements of [nodes] that [selector] matches, in tap order, each with its position as `index`. */
    fun match(nodes: List<Node>, selector: Selector): List<UiElement> =
        positions(nodes, selector).mapIndexed { i, position -> nodes[position].element.copy(index = i) }

    /** The element a tap on [selector] picks among its [matches]: the `.index(n)`-th on screen, or null. */
    fun pick(matches: List<UiElement>, selector: Selector): UiElement? =
        matches.filter(UiElement::isOnScreen).getOrNull(selector.index ?: 0)

    private fun positions(nodes: List<Node>, selector: Selector): List<Int> {
        var found = nodes.indices.filter { matchesOwn(nodes[it].element, selector) }
        selector.childOf?.let { anchor ->
            val anchors = positions(nodes, anchor).toSet()
            found = found.filter { ancestors(nodes, it).any(anchors::contains) }
        }
        selector.containsChild?.let { child ->
            val parents = positions(nodes, child).map { nodes[it].parent }.toSet()
            found = found.filter { it in parents }
        }
        selector.siblingOf?.let { sibling ->
            val siblings = positions(nodes, sibling)
            found = found.filter { i -> siblings.any { it != i && nodes[it].parent == nodes[i].parent && nodes[i].parent >= 0 } }
        }
        // Gap from the anchor to the element on each side; negative means not entirely on that side.
        val sides = listOf<Pair<Selector?, (List<Int>, List<Int>) -> Int>>(
            selector.below to { e, a -> e[1] - a[3] },
            selector.above to { e, a -> a[1] - e[3] },
            selector.leftOf to { e, a -> a[0] - e[2] },
            selector.rightOf to { e, a -> e[0] - a[2] },
        )
        var nearest: ((Int) -> Int)? = null
        for ((anchorSelector, gap) in sides) {
            if (anchorSelector == null) continue
            val anchor = pick(match(nodes, anchorSelector), anchorSelector)?.bounds ?: return emptyList()
            found = found.filter { i -> nodes[i].element.bounds?.let { gap(it, anchor) >= 0 } == true }
            if (nearest == null) nearest = { i -> gap(nodes[i].element.bounds!!, anchor) }
        }
        val ordered = nearest?.let { found.sortedBy(it) } ?: found
        return ordered.sortedBy { if (nodes[it].element.isOnScreen) 0 else 1 }
    }

    private fun matchesOwn(element: UiElement, selector: Selector): Boolean {
        val label = element.text?.takeIf { it.isNotEmpty() } ?: element.contentDescription
        return (selector.text == null || selector.text == label) &&
            (selector.textRegex == null || label != null && Regex(selector.textRegex, RegexOption.DOT_MATCHES_ALL).matches(label)) &&
            (selector.id == null || element.id == selector.id || element.id?.endsWith(":id/${selector.id}") == true) &&
            (selector.description == null || element.contentDescription == selector.description)
    }

    private fun ancestors(nodes: List<Node>, position: Int): Sequence<Int> =
        generateSequence(nodes[position].parent.takeIf { it >= 0 }) { nodes[it].parent.takeIf { p -> p >= 0 } }
}
