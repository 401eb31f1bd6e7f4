package ge.devtool.app.e2e.engine

/** One flow handed to the parser: an id and a name for messages, and the .ds source. */
data class E2eFlowInput(val id: String, val name: String, val source: String)
