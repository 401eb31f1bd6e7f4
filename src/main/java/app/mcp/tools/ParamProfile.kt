package app.mcp.tools

import kotlinx.serialization.Serializable

/**
 * A param profile: the key names it defines, in order ([keys], whatever their source), and the
 * fixed values flows read as @key ([params]). Secret values are never held here.
 */
@Serializable
data class ParamProfile(
    val id: String,
    val name: String,
    val keys: List<String>,
    val params: Map<String, String>,
) {
    /** The fixed values by key (= [params]). */
    fun values(): Map<String, String> = params

    /** The name secrets and fetches are keyed by (= [name]). */
    fun name(): String = name

    /** The name shown to the user: [name], or [id] while the name is blank. */
    fun label(): String = name.ifBlank { id }
}
