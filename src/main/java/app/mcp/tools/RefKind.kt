package app.mcp.tools

import kotlinx.serialization.Serializable

/** What a reference points at: a scenario or a chain. */
enum class RefKind { SCENARIO, CHAIN }

/** A scenario or chain by kind and id, e.g. whose watchers are set. */
data class EntityRef(val kind: RefKind, val id: String) {
    companion object {
        fun scenario(id: String) = EntityRef(RefKind.SCENARIO, id)
        fun chain(id: String) = EntityRef(RefKind.CHAIN, id)
    }
}

/** One entry of the project's regression list (regression.json): a scenario or chain [refId]. */
@Serializable
data class RegressionItem(val kind: RefKind, val refId: String) {
    // Other names the run planner uses.
    val type: RefKind get() = kind
    val itemId: String get() = refId
}
