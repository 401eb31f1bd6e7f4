package app.mcp.tools

import java.awt.Component
import java.awt.Container
import java.awt.Dialog
import java.awt.Frame
import java.awt.Window
import javax.swing.AbstractButton
import javax.swing.JComboBox
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JLayeredPane
import javax.swing.JList
import javax.swing.JMenuItem
import javax.swing.JScrollPane
import javax.swing.JTabbedPane
import javax.swing.JTextArea
import javax.swing.JToggleButton
import javax.swing.JToolTip
import javax.swing.RootPaneContainer
import javax.swing.SwingUtilities
import javax.swing.text.JTextComponent

/**
 * Reads the program's window: a flat snapshot of its elements, or its layers as trees (call on the
 * EDT). Each window of [EdtRunner.windows] is one layer (popups are heavyweight windows); an
 * element's `index` is its window's. A named component keeps its name as id; others get
 * `#window.node`, valid while the window keeps its shape; a window's root pane may name its layer.
 */
object UiTreeSource {
    /** Every element of every window, in tree order. */
    fun snapshot(): List<UiElement> = roots().flatMap(::flatten).map { it.element }

    /** One root per layer: each window, and each dialog and popup above it. */
    fun roots(): List<UiNode> = EdtRunner.windows().mapIndexed { index, window -> Walk(index).root(window) }

    /** The element with ui id [id] and its component, or null. */
    fun find(id: String): Pair<UiElement, Component>? = EdtRunner.windows().withIndex().firstNotNullOfOrNull { (index, window) ->
        Walk(index).also { it.root(window) }.found.firstOrNull { it.first.id == id }
    }

    /** The element of [component] in window [index], or null when the tree doesn't list it. */
    fun elementOf(index: Int, component: Component): UiElement? {
        val window = EdtRunner.windows().getOrNull(index) ?: return null
        return Walk(index).also { it.root(window) }.found.firstOrNull { it.second === component }?.first
    }

    /** [node] and every node below it, in tree order. */
    fun flatten(node: UiNode): List<UiNode> = listOf(node) + node.children.flatMap(::flatten)

    /** What a window's coordinates and pictures start from: its root pane, without the frame's border. */
    fun origin(window: Window): Component = (window as? RootPaneContainer)?.rootPane ?: window

    /** Where the keys pressed in [window] go. */
    fun focusTarget(window: Window): Component? = window.focusOwner ?: window.mostRecentFocusOwner

    /** One pass over a window's components, numbering the nodes it lists. */
    private class Walk(val index: Int) {
        val found = mutableListOf<Pair<UiElement, Component>>()
        private var count = 0
        private var focus: Component? = null
        private var names = emptyMap<String?, Int>()

        fun root(window: Window): UiNode {
            focus = focusTarget(window)
            names = all(window).groupingBy { it.name }.eachCount()
            val origin = origin(window)
            val popup = window !is Frame && window !is Dialog
            val role = when {
                window is Dialog -> "dialog"
                popup && toolTipIn(window) != null -> "tooltip"
                popup -> "popup"
                else -> "window"
            }
            val title = (window as? Frame)?.title ?: (window as? Dialog)?.title ?: toolTipIn(window)?.tipText
            val element = element(origin, origin, role, title)
            found += element to origin
            val children = (origin as? Container)?.components.orEmpty().flatMap { nodes(it, origin) }
            return UiNode(popup, role == "dialog", false, children, element)
        }

        private fun nodes(component: Component, origin: Component): List<UiNode> {
            if (!component.isVisible) return emptyList()
            val role = roleOf(component)
            val children = (component as? Container)?.takeUnless { it is JComboBox<*> }?.components.orEmpty()
            if (role == null) return children.flatMap { nodes(it, origin) }
            val element = element(component, origin, role, textOf(component))
            found += element to component
            val input = component is JTextComponent && component.isEditable
            val clickable = component is AbstractButton || component is JComboBox<*>
            return listOf(UiNode(false, false, element.focused, children.flatMap { nodes(it, origin) }, element, clickable, input))
        }

        private fun element(component: Component, origin: Component, role: String, text: String?): UiElement {
            val at = SwingUtilities.convertPoint(component, 0, 0, origin)
            // A name is an id only where it is unique in its window.
            val id = component.name?.takeIf { it.isNotBlank() && names[it] == 1 } ?: "#$index.$count"
            count++
            val label = text?.takeIf { it.isNotBlank() }
            return UiElement(
                index = index,
                name = if (label != null) "$role \"$label\"" else role,
                className = role,
                text = label,
                id = id,
                contentDescription = (component as? JComponent)?.toolTipText,
                bounds = listOf(at.x, at.y, at.x + component.width, at.y + component.height),
                enabled = component.isEnabled,
                selected = (component as? AbstractButton)?.isSelected == true,
                focused = focus != null && component === focus,
                isOnScreen = component.isShowing,
            )
        }

        private fun all(component: Component): List<Component> =
            listOf(component) + (component as? Container)?.components.orEmpty().flatMap(::all)

        private fun toolTipIn(container: Container): JToolTip? = container.components.firstNotNullOfOrNull {
            it as? JToolTip ?: (it as? Container)?.let(::toolTipIn)
        }
    }

    private fun roleOf(component: Component): String? = when (component) {
        is JMenuItem -> "menuitem"
        is JToggleButton -> if (component is javax.swing.JRadioButton) "radio" else if (component is javax.swing.JCheckBox) "checkbox" else "toggle"
        is AbstractButton -> "button"
        is JComboBox<*> -> "combobox"
        is JTextArea -> "textarea"
        is JTextComponent -> "textfield"
        is JLabel -> if (component.text.isNullOrBlank()) null else "label"
        is JList<*> -> "list"
        is JScrollPane -> "scroll"
        is JTabbedPane -> "tabs"
        else -> if (component.name.isNullOrBlank() || component is JLayeredPane) null else "panel"
    }

    private fun textOf(component: Component): String? {
        val text = when (component) {
            is AbstractButton -> component.text
            is JLabel -> component.text
            is JTextComponent -> component.text
            is JComboBox<*> -> component.selectedItem?.toString()
            else -> null
        } ?: return null
        val plain = text.replace(Regex("<[^>]*>"), " ").replace(Regex("\\s+"), " ").trim()
        return if (plain.length > 80) plain.take(79) + "…" else plain
    }
}

/** One element of the window's element tree; layer roots are marked popup or dialog. */
data class UiNode(
    val isPopup: Boolean,
    val isDialog: Boolean,
    val focused: Boolean,
    val children: List<UiNode> = emptyList(),
    val element: UiElement = UiElement(),
    val clickable: Boolean = false,
    val input: Boolean = false,
)

/** Writes [UiNode] trees as ui_tree text: one line per element, `[id] role "text" (desc) @x,y wxh flags`. */
object UiTreeFormatter {
    /** One element on one line. */
    fun describe(node: UiNode): String {
        val e = node.element
        val (left, top, right, bottom) = e.bounds ?: listOf(0, 0, 0, 0)
        val flags = listOfNotNull(
            "clickable".takeIf { node.clickable },
            "input".takeIf { node.input },
            "disabled".takeIf { !e.enabled },
            "focused".takeIf { e.focused },
            if (e.className in toggles) (if (e.selected) "on" else "off") else "selected".takeIf { e.selected },
            "dialog".takeIf { node.isDialog },
            "popup".takeIf { node.isPopup },
        )
        return buildString {
            append("[${e.id}] ${e.className}")
            e.text?.let { append(" \"$it\"") }
            e.contentDescription?.let { append(" ($it)") }
            append(" @$left,$top ${right - left}x${bottom - top}")
            if (flags.isNotEmpty()) append(" ").append(flags.joinToString(" "))
        }
    }

    /** The subtree of element [scope] (all of [roots] when null), or null when no element has that id. */
    fun findSubtree(roots: List<UiNode>, scope: String?): List<UiNode>? {
        if (scope == null) return roots
        return roots.flatMap(UiTreeSource::flatten).firstOrNull { it.element.id == scope }?.let(::listOf)
    }

    /** The lines of [subtree], only clickable and input elements when [interactiveOnly]. */
    fun format(subtree: List<UiNode>, interactiveOnly: Boolean): String {
        val lines = mutableListOf<String>()
        fun add(node: UiNode, depth: Int) {
            if (!interactiveOnly || node.clickable || node.input) lines += "  ".repeat(depth) + describe(node)
            node.children.forEach { add(it, depth + 1) }
        }
        subtree.forEach { add(it, 0) }
        return lines.joinToString("\n")
    }

    private val toggles = setOf("checkbox", "radio", "toggle")
}

/** Says what an action changed between two snapshots: dialogs and popups opened or closed, focus. */
object ResultDescriber {
    fun describe(before: List<UiElement>, after: List<UiElement>): String {
        fun layers(elements: List<UiElement>) = elements.filter { it.className in layerRoles }
            .associateBy { "${it.className}|${it.text}" }
        val (was, now) = layers(before) to layers(after)
        val changes = (now - was.keys).values.map { "Opened ${it.name}." } + (was - now.keys).values.map { "Closed ${it.name}." }
        val focusBefore = before.firstOrNull { it.focused }
        val focusAfter = after.firstOrNull { it.focused }
        val focus = if (focusAfter != null && focusAfter.id != focusBefore?.id) listOf("Focus: [${focusAfter.id}] ${focusAfter.name}.") else emptyList()
        return (changes + focus).joinToString(" ").ifEmpty { "No dialog or popup opened or closed; focus stayed." }
    }

    private val layerRoles = setOf("dialog", "popup", "tooltip")
}
