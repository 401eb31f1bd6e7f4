package ge.devtool.app.e2e.engine.ds

/** A functions unit that does not read: a bad or conflicting `fun` declaration, or a failed inlining. */
class DsFunctionException(message: String) : RuntimeException(message)
