package app.mcp.tools

/** A screen hierarchy (a uiautomator dump) found in a run result's text, with the next-step [hint] it suggests. */
class ScreenHierarchy(val hint: String?) {
    companion object {
        private val NODE = Regex("""<node[\s/>]""")

        /** The hierarchy in [text], or null when the text holds none. */
        fun parse(text: String): ScreenHierarchy? {
            val start = text.indexOf("<hierarchy").takeIf { it >= 0 } ?: return null
            val end = text.indexOf("</hierarchy>", start).takeIf { it >= 0 } ?: text.length
            val nodes = NODE.findAll(text.substring(start, end)).count()
            return ScreenHierarchy(
                if (nodes == 0) {
                    "The run read an empty screen hierarchy: the app may show a blank or secure window. " +
                        "Call get_screen; if it shows elements, call check_driver."
                } else {
                    "The run read the screen ($nodes elements) and the step's target wasn't among them. " +
                        "Call get_screen to see the screen and find_elements to try the selector."
                },
            )
        }
    }
}
