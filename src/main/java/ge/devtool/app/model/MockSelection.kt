package ge.devtool.app.model

/**
 * A run binding's active mocks: one set holding both mock-group ids and single rule ids (these
 * as "rule:<id>"); these split it into its two kinds and join them again.
 */
object MockSelection {
    private const val RULE = "rule:"

    /** The mock-group ids of an active set. */
    fun groups(active: Set<String>): Set<String> = active.filterNot { it.startsWith(RULE) }.toSet()

    /** The single rule ids (rules picked with no group) of an active set. */
    fun rules(active: Set<String>): Set<String> = active.filter { it.startsWith(RULE) }.map { it.removePrefix(RULE) }.toSet()

    /** The active set made of [groups] and [rules]. */
    fun combine(groups: Set<String>, rules: Set<String>): Set<String> = groups + rules.map { RULE + it }
}
