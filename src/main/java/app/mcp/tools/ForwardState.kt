package app.mcp.tools

/** The outcome of setting the runs' forward again. */
enum class ForwardState { DROPPED, ATTACHING, RECREATED, ALREADY_SET, NO_CONNECTION, FAILED }
