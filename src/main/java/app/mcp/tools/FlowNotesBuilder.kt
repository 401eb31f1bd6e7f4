package app.mcp.tools

/** Checks the units picked as watchers. */
object FlowNotesBuilder {
    /**
     * Null when every id of [unitIds] is a unit of [flows] that is a watcher, else one note naming
     * each that isn't ("; "-separated).
     */
    fun build(flows: List<FileEntry>, unitIds: List<String>): String? {
        val byId = flows.associateBy { it.id }
        val notes = unitIds.distinct().mapNotNull { id ->
            val flow = byId[id] ?: return@mapNotNull "unknown unitId $id"
            when (val resolved = WatchResolver.resolve(flow.id, flow.name, flow.path, isSecondConst = true)) {
                is WatchResolver.WatchMatch -> null
                is WatchResolver.NotWatcher -> "'${flow.name}' ($id) isn't a watcher: ${resolved.reason}"
            }
        }
        return notes.takeIf { it.isNotEmpty() }?.joinToString("; ")
    }
}
