package app.mcp.tools

import kotlinx.serialization.Serializable

/**
 * A saved scenario: an ordered list of steps ([flowIds]: unit ids, or "inline::…" ids whose label
 * is in [inlines]) in module [module] and scenario folder [folder], with its watchers, tags and
 * linked test case ([caseKey]).
 */
@Serializable
data class ScenarioDefinition(
    val id: String,
    val name: String,
    val module: String? = null,
    val folder: String? = null,
    val flowIds: List<String> = emptyList(),
    val watchers: List<WatcherEntry> = emptyList(),
    val tags: List<String> = emptyList(),
    val caseKey: String? = null,
    val inlines: Map<String, InlineStep> = emptyMap(),
) {
    // Other names callers use for the same fields.
    val key: String get() = id
    val moduleId: String? get() = module
    val folderId: String? get() = folder
    val externalKey: String? get() = caseKey
    val steps: List<String> get() = flowIds
    val flowRefs: List<String> get() = flowIds

    fun id(): String = id
    fun name(): String = name
    fun units(): List<String> = flowIds
    fun variables(): Map<String, InlineStep> = inlines
}

/** A saved chain: [slots] run one after another (scenario ids, "chain::<id>", flow refs, "inline::…"). */
@Serializable
data class ChainDefinition(
    val id: String,
    val name: String,
    val module: String? = null,
    val slots: List<String> = emptyList(),
    val watchers: List<WatcherEntry> = emptyList(),
    val tags: List<String> = emptyList(),
    val inlines: Map<String, InlineStep> = emptyMap(),
) {
    // Other names callers use for the same fields.
    val moduleId: String? get() = module
    val sources: List<String> get() = slots

    fun id(): String = id
    fun name(): String = name
    fun slots(): List<String> = slots
    fun variables(): Map<String, InlineStep> = inlines
}

/** An inline step of a scenario or chain: flow [source] kept in the entity itself, shown as [label]. */
@Serializable
data class InlineStep(val label: String, val source: String) {
    fun value(): String = label
}
