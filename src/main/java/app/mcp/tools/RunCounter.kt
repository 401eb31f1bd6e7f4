package app.mcp.tools

/** What a suite runs: the scenarios and chains carrying any of its tags. */
object RunCounter {
    /** The suite named [name] (trimmed, ignoring case), or null. */
    fun findSuite(project: RegressionProject, name: String): Suite? =
        project.suites.firstOrNull { NameMatcher.matches(it.name, name) }

    /** The scenarios, then the chains, that carry any of [suite]'s tags (tags compared normalized). */
    fun runsFor(suite: Suite, project: RegressionProject): List<RegressionItem> {
        val tags = suite.tags.mapNotNull(TagFilter::normalize).toSet()
        fun List<String>.carries() = any { TagFilter.normalize(it) in tags }
        return project.scenarios.filter { it.tags.carries() }.map { RegressionItem(RefKind.SCENARIO, it.id) } +
            project.chains.filter { it.tags.carries() }.map { RegressionItem(RefKind.CHAIN, it.id) }
    }

    fun runs(suite: Suite, project: RegressionProject): List<RegressionItem> = runsFor(suite, project)
}
