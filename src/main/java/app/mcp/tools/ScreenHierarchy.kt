package app.mcp.tools

/** A screen hierarchy found in a run result's text, with the next-step [hint] it suggests. */
class ScreenHierarchy(val hint: String?) {
    companion object {
        /** The hierarchy in [text], or null when the text holds none. */
        fun parse(text: String): ScreenHierarchy? = TODO("devices")
    }
}
