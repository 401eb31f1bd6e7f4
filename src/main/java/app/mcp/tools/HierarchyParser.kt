package app.mcp.tools

import java.io.StringReader
import javax.xml.parsers.DocumentBuilderFactory
import org.w3c.dom.Element
import org.xml.sax.InputSource

/** Reads a uiautomator dump (`<hierarchy><node .../></hierarchy>`) into its nodes, in document order. */
object HierarchyParser {
    /** A node's rectangle in pixels; all zero when the dump gives none. */
    data class Bounds(val left: Int = 0, val top: Int = 0, val right: Int = 0, val bottom: Int = 0)

    /** One `<node>`: text, resource-id, content-desc, class, flags, bounds and its [parent]'s position (-1 for a root). */
    data class Node(
        val text: String,
        val id: String,
        val description: String,
        val className: String,
        val clickable: Boolean,
        val enabled: Boolean,
        val checked: Boolean,
        val bounds: Bounds,
        val parent: Int = -1,
    )

    /** The parsed dump. */
    data class Hierarchy(val nodes: List<Node>)

    private val BOUNDS = Regex("""\[(-?\d+),(-?\d+)]\[(-?\d+),(-?\d+)]""")

    /** Parses [xml]; throws when it is not well-formed XML. */
    fun parse(xml: String): Hierarchy {
        val factory = DocumentBuilderFactory.newInstance()
        // Device text is untrusted: no DTDs, no external entities.
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true)
        val document = factory.newDocumentBuilder().parse(InputSource(StringReader(xml)))
        val elements = document.getElementsByTagName("node")
        val positions = java.util.IdentityHashMap<org.w3c.dom.Node, Int>()
        val nodes = (0 until elements.length).map { i ->
            val e = elements.item(i) as Element
            positions[e] = i
            Node(
                text = e.getAttribute("text"),
                id = e.getAttribute("resource-id"),
                description = e.getAttribute("content-desc"),
                className = e.getAttribute("class"),
                clickable = e.getAttribute("clickable") == "true",
                // A node without the attribute counts as enabled.
                enabled = e.getAttribute("enabled") != "false",
                checked = e.getAttribute("checked") == "true",
                bounds = parseBounds(e.getAttribute("bounds")),
                parent = positions[e.parentNode] ?: -1,
            )
        }
        return Hierarchy(nodes)
    }

    /** True when [bounds] enclose a non-empty area. */
    fun hasBounds(bounds: Bounds): Boolean = bounds.right > bounds.left && bounds.bottom > bounds.top

    private fun parseBounds(text: String): Bounds {
        val (l, t, r, b) = BOUNDS.matchEntire(text.trim())?.destructured ?: return Bounds()
        return Bounds(l.toInt(), t.toInt(), r.toInt(), b.toInt())
    }
}
