package app.mcp.tools

/**
 * [ListEdit] sequence that turns [old] into [new]: drop what is surplus,
 * append what is missing, then move the rest into [new]'s order.
 */
internal object ListDiff {

    /** The edits in order; fails if replaying them does not give [new]. */
    fun diff(old: List<String>, new: List<String>): List<ListEdit> {
        // Example: old [a, b, a], new [b, c, a] gives Remove(2), Append(c), Move(1, 0), Move(2,
        // 1).
        val edits = mutableListOf<ListEdit>()
        val next = old.toMutableList() // the list as the edits so far leave it
        // Elements to keep: all of `old` that `new` shares, per occurrence count.
        val share = new.groupingBy { it }.eachCount().toMutableMap()
        // Marks the earliest occurrences of each element, up to as many as `new` holds. After the
        // loop, `share` counts only what `new` still lacks.
        val keep = BooleanArray(next.size)
        for (index in next.indices) {
            val element = next[index]
            val remaining = share[element] ?: 0
            if (remaining > 0) {
                keep[index] = true
                share[element] = remaining - 1
            }
        }
        // Drop the rest back to front, so indices stay valid.
        for (index in next.indices.reversed()) {
            if (!keep[index]) {
                edits += ListEdit.Remove(index)
                next.removeAt(index)
            }
        }
        // What `new` has beyond the shared elements, in order of first appearance in `new`.
        for ((element, count) in share) repeat(count) {
            edits += ListEdit.Append(element)
            next += element
        }
        // Now the same elements as `new`, in some order. Walk `new` and pull each
        // mismatched element forward from later in the list.
        for (target in new.indices) {
            if (next[target] == new[target]) continue
            // Always later than target, because earlier slots already match and the two lists hold
            // the same elements, so `first` finds one.
            val source = (target + 1 until next.size).first { next[it] == new[target] }
            edits += ListEdit.Move(source, target)
            // A move removes at source and then inserts at target.
            next.add(target, next.removeAt(source))
        }
        check(next == new) { "ListEdits produced $next, not $new" }
        return edits
    }
}
