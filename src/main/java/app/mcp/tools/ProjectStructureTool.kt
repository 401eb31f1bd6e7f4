/*
 * Registers a read-only MCP tool that returns a JSON snapshot of the open project's catalog. The
 * snapshot holds modules with their folders, asset file lists, nested packages and units, scenario
 * folders, scenarios and chains, then a `withoutModule` group, suites, tags in use and the
 * regression list. Each call builds a fresh StructureBuilder, so the output reflects the catalog
 * values at that moment. StructureBuilder caches units, packages and id lookup maps when it is
 * constructed, and reads the other catalog lists directly while writing. Its write helpers append
 * keys to whichever JSON object builder is open, so the call order in build fixes the key order
 * inside each module object.
 */
package app.mcp.tools

import ge.devtool.app.plugin.api.mcp.McpTool
import ge.devtool.app.plugin.api.mcp.McpToolResult
import ge.devtool.app.plugin.api.mcp.McpToolTier

import java.io.File

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** The opened project's modules, packages, and test cases. */
internal object ProjectStructureTool {

    /**
     * `projectDir` is a function rather than a value, so the directory is looked up on every call;
     * when it yields null, asset listing is skipped.
     */
    fun createTool(session: AppState, projectDir: () -> File?): McpTool = FlowMcpTools.newTool(
        name = "get_project_structure",
        description = "The open project's test structure: modules (each with its `folder` in the project folder and the files in its `assets` folder, where files flows read from this computer go), their package folders with the units (saved flows) in them, scenarios (ordered units for one feature; `externalKey` is the test case one is linked to, `tags` what suites run by), `suites` (name, tags, runs) and chains (scenarios connected end to end). Call it first and follow the same naming and folder conventions when adding tests; the placement rules are under Where tests go in get_command_reference.",
        schema = """{"type":"object","properties":{},"additionalProperties":false}""",
        tier = McpToolTier.READ,
    ) {
        // The builder result is encoded with the shared FlowMcpTools json instance and returned as
        // a single text result.
        McpToolResult.text(FlowMcpTools.json.encodeToString(JsonObject.serializer(), StructureBuilder(session, projectDir()).build()))
    }

    /** Builds the structure JSON for one open project. */
    private class StructureBuilder(private val project: AppState, private val projectDir: File?) {

        /**
         * Maps module id to the module's folder path relative to the project directory; a module
         * missing from this map gets no folder or asset keys.
         */
        private val folders: Map<String, String> =
            ProjectIndexer.moduleFolders(project.catalog.modules.value)
        private val units: List<FileEntry> = project.catalog.units.value
        /**
         * With associateBy, a duplicate id keeps the last entry, so lookups by id see only that
         * one.
         */
        private val unitsById: Map<String, FileEntry> = units.associateBy { it.id }
        private val scenariosById: Map<String, ScenarioDefinition> =
            project.catalog.scenarios.value.associateBy { it.id }
        private val chainsById: Map<String, ChainDefinition> =
            project.catalog.chains.value.associateBy { it.id }
        private val packages: List<FolderEntry> = project.catalog.packages.value

        /**
         * Within each module object, keys come out in this order: name, folder keys, packages,
         * top-level units, scenario folders, scenarios and then chains.
         */
        fun build(): JsonObject = buildJsonObject {
            put("modules", buildJsonArray {
                for (module in project.catalog.modules.value) {
                    add(buildJsonObject {
                        put("name", module.name)
                        writeModuleFolders(module.id)
                        writePackages(module.id, null)
                        writeUnits(module.id, null)
                        writeScenarioFolders(module.id)
                        writeScenarios(module.id)
                    })
                }
            })
            // Holds units with neither module nor package, plus scenarios and chains whose module
            // is null; writeScenarios also writes the chains.
            put("withoutModule", buildJsonObject {
                writeUnits(null, null)
                writeScenarios(null)
            })
            writeSuites()
            // Tag lists from scenarios, chains and suites are gathered so TagFilter can keep only
            // stored tags that are in use; `tagList` is left out when none remain.
            val usedTags = project.catalog.scenarios.value.map { it.tags } +
                project.catalog.chains.value.map { it.tags } +
                project.suiteStore.suites.value.map { it.tags }
            val tags = TagFilter.tagsInUse(project.tagStore.tags.value, usedTags)
            if (tags.isNotEmpty()) {
                put("tagList", buildJsonArray {
                    for (tag in tags) add(buildJsonObject {
                        put("tag", tag.name)
                        if (tag.description.isNotBlank()) put("description", tag.description)
                        if (tag.locked) put("locked", true)
                    })
                })
            }
            put("regression", buildJsonArray {
                for (item in project.catalog.regression.value) {
                    // An unknown id falls back to itself as the name, so a missing scenario r9
                    // prints as "scenario: r9 (r9)".
                    if (item.kind == RefKind.CHAIN) {
                        add("chain: ${chainsById[item.refId]?.name ?: item.refId} (${item.refId})")
                    } else {
                        add("scenario: ${scenariosById[item.refId]?.name ?: item.refId} (${item.refId})")
                    }
                }
            })
        }

        /** A module's `folder`, its `assetsFolder`, and the files in that folder (at most 200) when it exists on this computer. */
        private fun JsonObjectBuilder.writeModuleFolders(moduleId: String) {
            // Returning here leaves out `folder`, `assetsFolder` and `assets` altogether for
            // modules without a folder entry.
            val folder = folders[moduleId] ?: return
            put("folder", folder)
            put("assetsFolder", "$folder/assets")
            // This is null when the project directory is unknown or the path is not a directory,
            // and `assets` is then written as an empty array.
            val assetsDir = projectDir?.let { File(it, "$folder/assets") }?.takeIf { it.isDirectory }
            put("assets", buildJsonArray {
                // onEnter prunes dot-named subfolders, while the root is always entered. Sorting
                // happens before take, so the 200 kept are the first by relative path with forward
                // slashes, for example "img/a.png".
                assetsDir?.walkTopDown()
                    ?.onEnter { isVisibleEntry(assetsDir, it) }
                    ?.filter(::isVisibleFile)
                    ?.map { it.relativeTo(assetsDir).invariantSeparatorsPath }
                    ?.sorted()
                    ?.take(200)
                    ?.forEach { add(it) }
            })
        }

        /**
         * Null ids match only entries where that field is null, so (null, null) picks units with
         * neither module nor package.
         */
        private fun JsonObjectBuilder.writeUnits(moduleId: String?, packageId: String?) {
            // The `units` key is always written, even when no unit matches.
            val matching = units.filter { it.moduleId == moduleId && it.packageId == packageId }
            put("units", buildJsonArray {
                for (unit in matching) add(buildJsonObject {
                    put("flowId", unit.id)
                    put("name", unit.name)
                })
            })
        }

        /**
         * Recursive: each package writes its own units and then its child packages, matched
         * through parentId. The top level is called with a null parent, and siblings follow their
         * `order` field.
         */
        private fun JsonObjectBuilder.writePackages(moduleId: String?, parentId: String?) {
            val matching = packages
                .filter { it.moduleId == moduleId && it.parentId == parentId }
                .sortedBy { it.order }
            // An empty level writes no `packages` key, so leaf packages carry only `name` and
            // `units`.
            if (matching.isEmpty()) return
            put("packages", buildJsonArray {
                for (pkg in matching) add(buildJsonObject {
                    put("name", pkg.name)
                    writeUnits(moduleId, pkg.id)
                    writePackages(moduleId, pkg.id)
                })
            })
        }

        /** The module's scenario folders as paths, sorted case-insensitively. */
        private fun JsonObjectBuilder.writeScenarioFolders(moduleId: String) {
            // Folders whose path PathResolver cannot build come back as null and are dropped.
            // Sorting by lowercase puts "Auth" and "auth" next to each other.
            val folderPaths = project.catalog.scenarioFolders.value
                .filter { it.moduleId == moduleId }
                .mapNotNull { PathResolver.buildScenarioPath(project, it.id) }
                .sortedBy { it.lowercase() }
            if (folderPaths.isNotEmpty()) put("scenarioFolders", buildJsonArray {
                for (path in folderPaths) add(path)
            })
        }

        /**
         * Scenarios are listed in catalog order, and only those whose moduleId equals the
         * argument; null selects scenarios without a module.
         */
        private fun JsonObjectBuilder.writeScenarios(moduleId: String?) {
            put("scenarios", buildJsonArray {
                for (scenario in project.catalog.scenarios.value.filter { it.moduleId == moduleId }) add(buildJsonObject {
                    put("scenarioId", scenario.id)
                    put("name", scenario.name)
                    scenario.externalKey?.let { put("externalKey", it) }
                    if (scenario.tags.isNotEmpty()) put("tags", buildJsonArray {
                        for (tag in scenario.tags) add(tag)
                    })
                    // The scenario's folder path, when it has one.
                    PathResolver.buildScenarioPath(project, scenario.folderId)
                        ?.let { put("folder", it) }
                    put("steps", buildJsonArray {
                        for (step in scenario.steps) add(describeScenarioStep(scenario, step))
                    })
                    if (scenario.watchers.isNotEmpty()) put("watchers", buildJsonArray {
                        for (watcher in scenario.watchers) add(WatcherSchema.describeWatcher(units, watcher))
                    })
                })
            })
            // Chains are written into the same object as a sibling `chains` key, right after
            // `scenarios`.
            writeChains(moduleId)
        }

        /** Every chain of the module, or those without a module for `moduleId == null`. */
        private fun JsonObjectBuilder.writeChains(moduleId: String?) {
            put("chains", buildJsonArray {
                for (chain in project.catalog.chains.value.filter { it.moduleId == moduleId }) add(buildJsonObject {
                    put("chainId", chain.id)
                    put("name", chain.name)
                    if (chain.tags.isNotEmpty()) put("tags", buildJsonArray {
                        for (tag in chain.tags) add(tag)
                    })
                    put("slots", buildJsonArray {
                        for (slot in chain.slots) add(describeChainSlot(chain, slot))
                    })
                    if (chain.watchers.isNotEmpty()) put("watchers", buildJsonArray {
                        for (watcher in chain.watchers) add(WatcherSchema.describeWatcher(units, watcher))
                    })
                })
            })
        }

        /**
         * Inline steps show their label when the scenario defines one. Step "u7" with no matching
         * unit becomes "missing flow u7", and a found unit named Login becomes "Login (u7)".
         */
        private fun describeScenarioStep(scenario: ScenarioDefinition, step: String): String {
            if (step.startsWith("inline::")) {
                val label = scenario.inlines[step]?.label ?: step
                return "inline: $label ($step)"
            }
            val name = unitsById[step]?.name
            return if (name != null) "$name ($step)" else "missing flow $step"
        }

        private fun describeChainSlot(chain: ChainDefinition, slot: String): String {
            // ItemRefs decides first whether the slot refers to a unit; the prefix checks below
            // run only when it returns null.
            val unitId = ItemRefs.unitIdOf(slot)
            if (unitId != null) {
                val name = unitsById[unitId]?.name ?: unitId
                return "unit: $name ($unitId)"
            }
            return when {
                // The prefix is stripped before lookup, so slot "chain::c1" for a chain named
                // Smoke prints "chain: Smoke (c1)", and an unknown id prints itself as the name.
                slot.startsWith("chain::") -> {
                    val id = slot.removePrefix("chain::")
                    "chain: ${chainsById[id]?.name ?: id} ($id)"
                }
                slot.startsWith("inline::") ->
                    "inline: ${chain.inlines[slot]?.label ?: slot} ($slot)"
                else -> "scenario: ${scenariosById[slot]?.name ?: slot} ($slot)"
            }
        }

        // Skips hidden (dot-named) folders below the root and hidden files.
        private fun isVisibleEntry(root: File, entry: File): Boolean =
            entry == root || !entry.name.startsWith(".")

        /**
         * isFile drops directories, so only regular files reach the asset list, and dot-named
         * files are excluded too.
         */
        private fun isVisibleFile(file: File): Boolean = file.isFile && !file.name.startsWith(".")

        private fun JsonObjectBuilder.writeSuites() {
            val suites = project.suiteStore.suites.value
            // With no suites the `suites` key is left out entirely.
            if (suites.isEmpty()) return
            // One RegressionProject is built from the current scenarios and chains and shared by
            // every suite's run count.
            val regression = RegressionProject(
                scenarios = project.catalog.scenarios.value,
                chains = project.catalog.chains.value,
            )
            put("suites", buildJsonArray {
                for (suite in suites) add(buildJsonObject {
                    put("name", suite.name)
                    put("tags", buildJsonArray {
                        for (tag in suite.tags) add(tag)
                    })
                    // `runs` is the number of entries RunCounter returns for this suite, not the
                    // entries themselves.
                    put("runs", RunCounter.runs(suite, regression).size)
                })
            })
        }
    }
}
