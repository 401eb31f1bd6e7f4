package app.mcp.tools

/** Cycle checks for chains that run other chains. */
object ChainCycles {
    /**
     * Whether adding chain [childChainId] as a slot of chain [chainId] makes a cycle: the child is
     * the chain itself or runs it, directly or through other chains.
     */
    fun wouldCycle(chains: List<ChainDefinition>, chainId: String, childChainId: String): Boolean {
        val byId = chains.associateBy { it.id }
        val seen = mutableSetOf<String>()
        val queue = ArrayDeque(listOf(childChainId))
        while (queue.isNotEmpty()) {
            val id = queue.removeFirst()
            if (id == chainId) return true
            if (!seen.add(id)) continue
            byId[id]?.slots?.filter { it.startsWith(ItemRefs.CHAIN_PREFIX) }
                ?.forEach { queue += it.removePrefix(ItemRefs.CHAIN_PREFIX) }
        }
        return false
    }
}
