/*
 * Builds and keeps the single Swing window and redraws it from shared state. `show` stores the
 * `AppState`, builds the banner and filter, and creates the frame on the EDT. It then starts
 * coroutines so that each agent banner reason calls `showBanner` and each project or device change
 * calls `refresh`. `refresh` rebuilds the navigation buttons from `itemsOf`, lays the navigation
 * out again only when its orientation changes, swaps in the page for `place`, and recolours
 * everything through `draw`. `Places` is both the buttons' target and the `Destinations` handed
 * out by `places()`. `refresh` does nothing until `show` has set `appState` and `frame`.
 */
package ge.devtool.app.ui

import app.mcp.tools.ActionSession
import app.mcp.tools.AppState
import app.mcp.tools.BlockReasons
import app.mcp.tools.DesignTokens
import app.mcp.tools.Destinations
import app.mcp.tools.ItemRefs
import app.mcp.tools.NavChoice
import app.mcp.tools.ThemeChoice
import app.mcp.tools.UiTreeSource
import app.mcp.tools.WindowSettings
import ge.devtool.app.git.GitTrust
import ge.devtool.app.mcp.McpServer
import ge.devtool.app.plugin.api.mcp.McpToolTier
import ge.devtool.app.storage.AppLogger
import ge.devtool.app.storage.Settings
import java.awt.BorderLayout
import java.awt.Color
import java.awt.Component
import java.awt.Container
import java.awt.Dimension
import java.awt.Font
import java.awt.Frame
import java.awt.GraphicsEnvironment
import java.awt.Window
import javax.swing.AbstractButton
import javax.swing.BorderFactory
import javax.swing.Box
import javax.swing.BoxLayout
import javax.swing.ButtonGroup
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JFrame
import javax.swing.JLabel
import javax.swing.JOptionPane
import javax.swing.JPanel
import javax.swing.JRadioButton
import javax.swing.JScrollPane
import javax.swing.JTextArea
import javax.swing.JTextField
import javax.swing.MenuSelectionManager
import javax.swing.Popup
import javax.swing.PopupFactory
import javax.swing.ScrollPaneConstants
import javax.swing.SwingUtilities
import javax.swing.ToolTipManager
import javax.swing.WindowConstants
import javax.swing.event.DocumentEvent
import javax.swing.event.DocumentListener
import javax.swing.text.JTextComponent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The program's main window: the places of the open project (home; each unit, scenario and chain;
 * the settings sections) in a navigation list beside or above the page, or the Welcome state
 * without one; the banner of an agent session with its step's reason and Stop; the approval
 * prompts. Drawn with [DesignTokens] in the theme of [WindowSettings].
 */
object MainWindow {
    /**
     * Written by `show` and read by `askAllow` before it switches threads, so writes must be
     * visible across threads.
     */
    @Volatile
    private var frame: JFrame? = null

    /**
     * Set by `show` before the frame exists; `refresh` and `Places.items` return early or empty
     * while it is null.
     */
    @Volatile
    private var appState: AppState? = null
    /**
     * Holds the banner and state collectors of the current window; each `show` cancels the old
     * scope and makes a new one, so only one set of collectors runs.
     */
    private var scope: CoroutineScope? = null
    /**
     * Id of the page shown, such as "home", "unit:Login" or "settings:mcp"; `refresh` resets it to
     * "home" once the id is no longer among the places.
     */
    private var place = "home"
    /**
     * These panels are made once and reused by every `show`; `build` and `refresh` empty and
     * refill them rather than replacing them.
     */
    private val banner = JPanel(BorderLayout()).apply { name = "banner" }
    private val bannerText = JLabel().apply { name = "banner.reason" }
    /**
     * Its text narrows the navigation buttons by label; `build` attaches its document listener
     * only once.
     */
    private val filter = JTextField(12).apply { name = "nav.filter"; toolTipText = "Filter places" }
    /**
     * Holds one button per place and is emptied and refilled on every `refresh`.
     */
    private val navList = JPanel().apply { name = "nav.places" }
    /**
     * Holds the filter and the scrolled place list; the `BorderLayout` constraint of the filter
     * inside it tells `refresh` which orientation is currently laid out.
     */
    private val nav = JPanel(BorderLayout()).apply { name = "nav" }
    private val body = JPanel(BorderLayout())
    /**
     * The viewport view is replaced by a freshly built page on every `refresh`.
     */
    private val page = JScrollPane().apply { name = "page"; border = null }

    /** Shows the window on [appState]'s project; on a machine without a display there is none. */
    fun show(appState: AppState) {
        // Returns before any state is set, so `places()` stays null and `askAllow` answers no.
        if (GraphicsEnvironment.isHeadless()) return
        this.appState = appState
        ActionSession.reset()
        // Popups are windows of their own, so each is a layer of the UI tree and of screenshots.
        PopupFactory.setSharedInstance(object : PopupFactory() {
            // The last argument forces heavyweight popups whatever the caller asked for.
            override fun getPopup(owner: Component?, contents: Component, x: Int, y: Int, heavy: Boolean): Popup =
                super.getPopup(owner, contents, x, y, true)
        })
        // Tooltips appear after 200 ms instead of the Swing default.
        ToolTipManager.sharedInstance().initialDelay = 200
        // `invokeAndWait` throws when it is called on the EDT, so `show` must be called from
        // another thread; it returns once the frame is visible.
        SwingUtilities.invokeAndWait {
            // A second `show` closes the previous window and stops its collectors before building
            // the new one.
            frame?.dispose()
            scope?.cancel()
            place = "home"
            // Must run before the frame is made, so that the banner has its label and Stop button
            // when it is added to the content pane.
            build()
            frame = JFrame(appState.projectDir?.let { "Dev Scenario — ${it.name}" } ?: "Dev Scenario").apply {
                // Closing the window ends the whole program.
                defaultCloseOperation = WindowConstants.EXIT_ON_CLOSE
                contentPane = JPanel(BorderLayout()).apply {
                    add(banner, BorderLayout.NORTH)
                    add(body, BorderLayout.CENTER)
                }
                setSize(900, 600)
                setLocationRelativeTo(null)
            }
            // Runs directly because this block is already on the EDT and `frame` is set, so the
            // navigation and the page are filled before the window appears.
            refresh()
            frame?.isVisible = true
        }
        scope = MainScope().apply {
            launch { ActionSession.banner.collect(::showBanner) }
            // Every emission of any watched flow triggers a full redraw; an empty list merges into
            // a flow that never emits.
            launch { merge(*watched(appState).toTypedArray()).collect { refresh() } }
        }
    }

    /** Redraws the navigation and the page from the current state (on the EDT). */
    fun refresh() {
        // Calls from other threads, such as collectors or tools, reschedule themselves onto the
        // EDT and return at once.
        if (!SwingUtilities.isEventDispatchThread()) return SwingUtilities.invokeLater(::refresh)
        val state = appState ?: return
        val window = frame ?: return
        val sizes = DesignTokens.sizes()
        val side = WindowSettings.navigation == NavChoice.SIDE
        // If reading the store throws, the navigation falls back to Home and the settings
        // sections, so the user can still move around.
        val items = runCatching { itemsOf(state) }.getOrElse {
            AppLogger.w("MainWindow", "The places can't be read", it)
            basicItems()
        }
        // For example, after unit "Login" disappears from the store, a shown "unit:Login" falls
        // back to home.
        if (items.none { it.id == place }) place = "home"
        navList.removeAll()
        // Side navigation stacks the buttons vertically; top navigation puts them in a row.
        navList.layout = BoxLayout(navList, if (side) BoxLayout.Y_AXIS else BoxLayout.X_AXIS)
        // The match is a case-insensitive substring of the label, and an empty filter keeps every
        // place; the current page stays shown even when its button is filtered out.
        for (item in items.filter { it.label.contains(filter.text.trim(), ignoreCase = true) }) {
            navList.add(JButton(item.label).apply {
                name = "nav.${item.id}"
                // Marks the current place; `draw` gives selected non-radio buttons the accent
                // colour.
                isSelected = item.id == place
                alignmentX = Component.LEFT_ALIGNMENT
                // An unbounded width lets the vertical `BoxLayout` stretch each button to the full
                // width of the side panel.
                maximumSize = Dimension(Int.MAX_VALUE, preferredSize.height)
                // Clicks take the same path as the `ui_navigate` tool.
                addActionListener { Places.navigate(item.id) }
            })
        }
        // The filter keeps its place (and focus) unless the navigation moves.
        if (body.componentCount == 0 || (nav.layout as BorderLayout).getConstraints(filter) != (if (side) BorderLayout.NORTH else BorderLayout.WEST)) {
            // The layout is rebuilt only when `body` is empty (the first `refresh` after `build`)
            // or when the filter's constraint differs from the wanted side (`getConstraints` gives
            // null if the filter is not in `nav`).
            body.removeAll()
            nav.removeAll()
            nav.add(filter, if (side) BorderLayout.NORTH else BorderLayout.WEST)
            // On top the scrollbar always shows, so the height asked for holds the places whole above it.
            nav.add(JScrollPane(navList).apply { border = null; verticalScrollBar.unitIncrement = 16; if (!side) horizontalScrollBarPolicy = ScrollPaneConstants.HORIZONTAL_SCROLLBAR_ALWAYS }, BorderLayout.CENTER)
            // In side mode the width comes from the `navWidth` token, and the height of 0 is
            // stretched by `BorderLayout.WEST`; on top, null lets the contents decide.
            nav.preferredSize = if (side) Dimension(sizes.getValue("navWidth").toInt(), 0) else null
            body.add(nav, if (side) BorderLayout.WEST else BorderLayout.NORTH)
            body.add(page, BorderLayout.CENTER)
        }
        // A page that can't be built, for instance when `first` finds no unit of that name,
        // becomes an error page that shows the exception message.
        page.setViewportView(runCatching { page(state, place) }.getOrElse { column("page.error", "Can't show $place", it.message.orEmpty()) })
        page.verticalScrollBar.unitIncrement = 16
        // Only the height matters, because `BorderLayout.NORTH` stretches the banner to the full
        // width.
        banner.preferredSize = Dimension(0, sizes.getValue("bannerHeight").toInt())
        // A token such as "#FF112233" parses to 0xFF112233, and with `hasAlpha` set the first two
        // hex digits are the alpha; a six-digit token would give alpha 0.
        draw(window.contentPane, DesignTokens.of(WindowSettings.theme).mapValues { Color(it.value.substring(1).toLong(16).toInt(), true) })
        // Needed because children were removed and added outside a normal layout pass.
        window.contentPane.revalidate()
        window.contentPane.repaint()
    }

    /** The places of the open project, or null on the Welcome screen or without a window (call on the EDT). */
    fun places(): Destinations? = Places.takeIf { frame?.isShowing == true && appState?.projectDir != null }

    /** Asks the user to allow [question]; without a window the answer is no. */
    suspend fun askAllow(question: String, title: String = "MCP request"): Boolean {
        // With no frame, because the machine is headless or `show` has not run, the request is
        // denied without asking.
        val owner = frame ?: return false
        // The dialog is modal, so setting it visible blocks this coroutine until the user answers
        // or closes it.
        return withContext(Dispatchers.Main) {
            val options = arrayOf("Allow", "Deny")
            // Deny is the initial selection.
            val pane = JOptionPane(question, JOptionPane.QUESTION_MESSAGE, JOptionPane.DEFAULT_OPTION, null, options, options[1])
            // The approval name exempts this dialog from the popup cleanup in `Places.navigate`.
            pane.createDialog(owner, title).apply { rootPane.name = BlockReasons.APPROVAL }.run {
                isVisible = true
                dispose()
            }
            // Closing the dialog without choosing leaves a value other than "Allow", which counts
            // as deny.
            pane.value == options[0]
        }
    }

    /** The places ui_navigate goes to: the same as the navigation lists. */
    private object Places : Destinations {
        /**
         * Without a state there are no places.
         */
        override fun items(): List<Destinations.Item> = itemsOf(appState ?: return emptyList())

        override fun navigate(to: String): String? {
            // Closes any open menu.
            MenuSelectionManager.defaultManager().clearSelectedPath()
            ToolTipManager.sharedInstance().mousePressed(null) // hides the tooltip as a press does, so the next hover shows it again
            // Disposes every showing window that is not a frame, such as popups and dialogs,
            // except approval prompts. This happens before the id check, so an unknown id still
            // clears them.
            Window.getWindows().filter { it !is Frame && it.isShowing && UiTreeSource.origin(it).name != BlockReasons.APPROVAL }
                .forEach(Window::dispose)
            // The returned text is the error for the caller; null means the move succeeded.
            if (items().none { it.id == to }) return "No place $to. Call ui_destinations to see the ids."
            place = to
            refresh()
            return null
        }
    }

    /**
     * Home first, then one entry per settings section with ids of the form "settings:<key>".
     */
    private fun basicItems() = listOf(Destinations.Item("home", "Home")) +
        Destinations.sections.map { (key, label) -> Destinations.Item("settings:$key", "Settings: $label") }

    /**
     * Keeps the order Home, units, scenarios, chains, settings; for example, one unit "Login"
     * gives [home, unit:Login, settings:…].
     */
    private fun itemsOf(state: AppState): List<Destinations.Item> {
        // Without a project, only the Welcome places are offered.
        if (state.projectDir == null) return basicItems()
        val store = state.store
        val project = store.files.value.map { Destinations.Item("unit:${it.name}", "Unit ${it.name}") } +
            store.scenarios.value.map { Destinations.Item("scenario:${it.name}", "Scenario ${it.name}") } +
            store.chains.value.map { Destinations.Item("chain:${it.name}", "Chain ${it.name}") }
        return basicItems().take(1) + project + basicItems().drop(1)
    }

    /** What the window shows that can change under it: the project's things and the devices. */
    private fun watched(state: AppState): List<Flow<Any?>> = runCatching {
        // Device flows are always watched and store flows only with a project; if any lookup
        // throws, nothing is watched and the window redraws only on explicit calls.
        listOf(state.devices.devices, state.devices.selectedDevice) +
            if (state.projectDir == null) emptyList() else listOf(state.store.files, state.store.scenarios, state.store.chains)
    }.getOrElse { emptyList() }

    /**
     * Refills the banner with its reason label and Stop button, and clears the navigation so that
     * the next `refresh` lays it out again.
     */
    private fun build() {
        body.removeAll()
        banner.removeAll()
        banner.add(bannerText.apply { border = BorderFactory.createEmptyBorder(0, 12, 0, 12) }, BorderLayout.CENTER)
        // Stop is the user's: keys pressed in the window never reach it.
        banner.add(JButton("Stop").apply { name = "banner.stop"; isFocusable = false; addActionListener { ActionSession.stop() } }, BorderLayout.EAST)
        // Stays hidden until `showBanner` receives a reason.
        banner.isVisible = false
        // The document property marks the listener as attached, so repeated `show` calls don't
        // stack listeners on the shared filter.
        if (filter.document.getProperty("watched") == null) {
            filter.document.putProperty("watched", true)
            filter.document.addDocumentListener(object : DocumentListener {
                // Each inserted or removed character filters the places again.
                override fun insertUpdate(e: DocumentEvent) = refresh()
                override fun removeUpdate(e: DocumentEvent) = refresh()
                override fun changedUpdate(e: DocumentEvent) = Unit
            })
        }
        // Clearing fires `removeUpdate` only when there was text, which then triggers a `refresh`.
        filter.text = ""
    }

    /**
     * A null reason hides the banner; any other reason is shown prefixed with "Agent: ".
     */
    private fun showBanner(reason: String?) {
        bannerText.text = reason?.let { "Agent: $it" }
        banner.isVisible = reason != null
        banner.revalidate()
    }

    private fun page(state: AppState, id: String): JComponent {
        // For example, "unit:Login" gives kind "unit" and name "Login", while "home" gives kind
        // "home" and an empty name; unknown kinds show the home page.
        val kind = id.substringBefore(':')
        val name = id.substringAfter(':', "")
        return when (kind) {
            "unit" -> state.store.files.value.first { it.name == name }.let { unit ->
                column("page.unit", "Unit ${unit.name}", unit.path).apply {
                    // Shows the unit's source as read-only monospaced text; `draw` leaves the font
                    // of text areas alone.
                    add(JTextArea(unit.source).apply { this.name = "unit.source"; isEditable = false; font = Font(Font.MONOSPACED, Font.PLAIN, 13) })
                }
            }
            "scenario" -> state.store.scenarios.value.first { it.name == name }.let {
                // Scenario steps are its flow ids, with inline steps labelled from the scenario's
                // own inline map.
                column("page.scenario", "Scenario ${it.name}", *steps(state, it.flowIds, it.inlines.mapValues { (_, v) -> v.label }))
            }
            "chain" -> state.store.chains.value.first { it.name == name }.let {
                // Chain steps are its slots, resolved the same way as scenario steps.
                column("page.chain", "Chain ${it.name}", *steps(state, it.slots, it.inlines.mapValues { (_, v) -> v.label }))
            }
            "settings" -> settings(state, name)
            else -> home(state)
        }
    }

    private fun home(state: AppState): JComponent {
        // Without a project, the home page is the Welcome message.
        val dir = state.projectDir ?: return column("page.home", "Welcome", "No project is open. Start Dev Scenario with a project folder.")
        val store = state.store
        val device = state.devices.selectedDevice.value?.let { "${it.displayName} (${it.serial})" } ?: "none selected"
        // The summary line reads, for example, "3 units · 1 scenarios · 0 chains".
        return column(
            "page.home",
            "Project ${dir.name}",
            dir.absolutePath,
            "${store.files.value.size} units · ${store.scenarios.value.size} scenarios · ${store.chains.value.size} chains",
            "Device: $device",
        )
    }

    /** One line per step: its number and the unit, scenario, chain or inline step it runs. */
    private fun steps(state: AppState, refs: List<String>, inlines: Map<String, String>): Array<String> {
        // A step resolves in order to an inline label, a unit id (the ref itself when `unitIdOf`
        // gives null), a chain id behind `CHAIN_PREFIX`, or a scenario id, and otherwise shows the
        // raw ref. For example, refs ["a"] with inline "a" labelled "Open app" give "1. inline:
        // Open app".
        val store = state.store
        return refs.mapIndexed { i, ref ->
            val label = inlines[ref]?.let { "inline: $it" }
                ?: store.files.value.firstOrNull { it.id == (ItemRefs.unitIdOf(ref) ?: ref) }?.let { "unit ${it.name}" }
                ?: store.chains.value.firstOrNull { ItemRefs.CHAIN_PREFIX + it.id == ref }?.let { "chain ${it.name}" }
                ?: store.scenarios.value.firstOrNull { it.id == ref }?.let { "scenario ${it.name}" }
                ?: ref
            "${i + 1}. $label"
        }.ifEmpty { listOf("No steps yet.") }.toTypedArray()
    }

    private fun settings(state: AppState, section: String): JComponent {
        // The title comes from `Destinations.sections`; a section with no branch below shows only
        // the title.
        val panel = column("page.settings:$section", "Settings: ${Destinations.sections[section]}")
        when (section) {
            "appearance" -> {
                // An unset theme shows Light as chosen, and Unset itself is never offered.
                val theme = WindowSettings.theme.takeUnless { it == ThemeChoice.UNSET } ?: ThemeChoice.LIGHT
                choices(panel, "Theme", "settings.theme", ThemeChoice.entries - ThemeChoice.UNSET, theme, choose = WindowSettings::setTheme)
                choices(panel, "Navigation", "settings.navigation", NavChoice.entries, WindowSettings.navigation, choose = WindowSettings::setNavigation)
                // Reset clears the stored theme and brings back side navigation.
                panel.add(JButton("Reset appearance").apply {
                    name = "settings.appearance.reset"
                    toolTipText = "Back to the default theme and side navigation"
                    addActionListener {
                        WindowSettings.setTheme(ThemeChoice.UNSET)
                        WindowSettings.setNavigation(NavChoice.SIDE)
                    }
                })
            }
            "mcp" -> {
                panel.add(JLabel("Tools up to this tier run without asking; above it, each call waits for your Allow."))
                // The choice is stored under "mcpUnaskedTier", then the page is redrawn so its
                // chosen value is current.
                choices(panel, "Runs unasked", BlockReasons.MCP_SETTINGS, McpToolTier.entries, McpServer.unaskedTier()) {
                    Settings.put("mcpUnaskedTier", it.name)
                    refresh()
                }
            }
            "devices" -> {
                // With no devices, a notice is shown and the radio group is empty.
                val devices = state.devices.devices.value
                if (devices.isEmpty()) panel.add(JLabel("No devices connected."))
                // Devices are labelled "name (serial)", so their button names end in the serial,
                // e.g. "settings.devices.emulator-5554".
                choices(panel, "Device for runs", "settings.devices", devices, state.devices.selectedDevice.value, { "${it.displayName} (${it.serial})" }) {
                    state.devices.select(it)
                }
            }
            "git" -> {
                // Null both without a project and when the folder is in no repository.
                val root = state.projectDir?.let(GitTrust::repoRoot)
                if (root == null) {
                    panel.add(JLabel("The project folder is in no git repository."))
                } else {
                    val trusted = GitTrust.isTrusted(root)
                    panel.add(JLabel("Repository: $root"))
                    panel.add(JLabel(if (trusted) "Git may run in this repository." else "Git runs here only once you trust this repository."))
                    panel.add(JButton("Trust this repository").apply {
                        name = "settings.git.trust"
                        // Once the repository is trusted, the button stays disabled.
                        isEnabled = !trusted
                        addActionListener {
                            // Redraws the page so the new status and the disabled button appear.
                            GitTrust.trust(root)
                            refresh()
                        }
                    })
                }
            }
        }
        return panel
    }

    /** A titled group of radio buttons, one per value, named `[prefix].<value>`. */
    private fun <T> choices(
        panel: JPanel,
        title: String,
        prefix: String,
        values: List<T>,
        chosen: T?,
        label: (T) -> String = { it.toString().lowercase() },
        choose: (T) -> Unit,
    ) {
        // The group makes the radio buttons exclusive.
        val group = ButtonGroup()
        panel.add(JLabel(title).apply { name = "$prefix.title" })
        for (value in values) {
            val text = label(value)
            // A null or absent `chosen` leaves every button unselected.
            panel.add(JRadioButton(text, value == chosen).apply {
                // Enums are named by their lowercase name; other values by the text inside the
                // last parentheses, or by the whole text when it has no "(".
                name = "$prefix.${if (value is Enum<*>) value.name.lowercase() else text.substringAfterLast('(').trimEnd(')')}"
                group.add(this)
                // `chosen` is fixed when the buttons are built, so clicking the current value
                // again does nothing.
                addActionListener { if (value != chosen) choose(value) }
            })
        }
    }

    /** A page: a named column with a title line, then one label per line. */
    private fun column(name: String, title: String, vararg lines: String): JPanel {
        // Read once per page for the empty border around the column.
        val padding = DesignTokens.sizes().getValue("padding").toInt()
        return object : JPanel() {
            // Every child added later, including the settings controls, is left-aligned and
            // separated from the previous one by the `gap` token.
            override fun add(comp: Component): Component {
                (comp as? JComponent)?.alignmentX = Component.LEFT_ALIGNMENT
                if (componentCount > 0) super.add(Box.createVerticalStrut(DesignTokens.sizes().getValue("gap").toInt()))
                return super.add(comp)
            }
        }.apply {
            this.name = name
            layout = BoxLayout(this, BoxLayout.Y_AXIS)
            border = BorderFactory.createEmptyBorder(padding, padding, padding, padding)
            // The name "title" makes `draw` set this label bold at `titleSize`.
            add(JLabel(title).apply { this.name = "title" })
            lines.forEach { add(JLabel(it)) }
        }
    }

    /** Paints [component] and everything in it with the theme's [colours] and the tokens' text sizes. */
    private fun draw(component: Component, colours: Map<String, Color>) {
        val sizes = DesignTokens.sizes()
        // Banner content is drawn in reverse: accent background with background-coloured text.
        val onBanner = SwingUtilities.isDescendingFrom(component, banner)
        component.background = when {
            onBanner -> colours["accent"]
            // Text fields, buttons and anything in the navigation sit on the surface colour.
            component is JTextComponent || component is AbstractButton || SwingUtilities.isDescendingFrom(component, nav) -> colours["surface"]
            else -> colours["background"]
        }
        component.foreground = when {
            onBanner -> colours["background"]
            // Radio buttons are excluded because their selection marks the chosen value, not the
            // current place.
            component is AbstractButton && component.isSelected && component !is JRadioButton -> colours["accent"]
            else -> colours["text"]
        }
        (component as? JTextComponent)?.caretColor = colours["text"]
        (component as? JComponent)?.takeIf { it is AbstractButton || it is JTextComponent }
            ?.border = BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(colours["border"]), BorderFactory.createEmptyBorder(4, 8, 4, 8))
        // Only labels, buttons and text fields get token sizes, so the monospaced source area
        // keeps its own font.
        if (component is JLabel || component is AbstractButton || component is JTextField) {
            val title = component.name == "title"
            component.font = component.font.deriveFont(if (title) Font.BOLD else Font.PLAIN, sizes.getValue(if (title) "titleSize" else "textSize"))
        }
        (component as? Container)?.components?.forEach { draw(it, colours) }
    }
}
