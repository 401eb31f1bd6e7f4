package app.mcp.tools

import ge.devtool.app.e2e.engine.DismissInterruptingDialogsCommand
import ge.devtool.app.e2e.engine.E2eCommand
import ge.devtool.app.e2e.engine.E2eFlowInput
import ge.devtool.app.e2e.engine.FlowCommandParser
import ge.devtool.app.e2e.engine.FlowLint
import ge.devtool.app.e2e.engine.InstallAppCommand
import ge.devtool.app.e2e.engine.ShellCommand

/**
 * Reviews a scenario: its units' lint warnings, likely copies of existing units, placement
 * issues, retry loops that reset the app, and dismissInterruptingDialogs left on at the end.
 */
object LintEngine {
    /** Module names taken for the shared module, whose units every other module reuses. */
    private val SHARED_MODULE_NAMES = setOf("common", "shared")

    /** One step of the scenario: a saved [unit] or an inline step, its [source] read as a run reads it. */
    private class Step(val ref: String, val label: String, val unit: FileEntry?, val source: String, val commands: Result<List<E2eCommand>>)

    /** The review of [scenario] against [snapshot]; [materializedApps] holds the ids of the units to lint (those a call adds), null for all. */
    fun evaluate(scenario: ScenarioDefinition, snapshot: LintSnapshot, materializedApps: Set<String>?): LintReport {
        val units = snapshot.units.associateBy { it.id }
        val registry = FunctionRegistry.of(snapshot.units)
        val steps = scenario.flowIds.mapNotNull { ref ->
            val unit = units[ref]
            val inline = scenario.inlines[ref] ?: scenario.inlines[ref.removePrefix(ItemRefs.INLINE_PREFIX)]
            val source = unit?.source ?: inline?.source ?: return@mapNotNull null
            val commands = runCatching {
                FlowCommandParser(emitSemanticLocatorDiagnostics = true)
                    .parse(E2eFlowInput(ref, unit?.name ?: inline!!.label, registry.inlineFlow(source, null)))
            }
            Step(ref, unit?.let { "unit '${it.name}'" } ?: "inline step '${inline!!.label}'", unit, source, commands)
        }
        val reviewed = steps.filter { materializedApps == null || it.ref in materializedApps }
        val shared = snapshot.modules.firstOrNull { it.name.lowercase() in SHARED_MODULE_NAMES }
        return LintReport(
            reviewed.flatMap { lintOf(it, snapshot) } +
                reviewed.mapNotNull { copyOf(it, snapshot, shared) } +
                placement(scenario, steps, snapshot, shared) +
                steps.flatMap { retryResets(it) } +
                listOfNotNull(dialogsLeftOn(steps)),
        )
    }

    private fun lintOf(step: Step, snapshot: LintSnapshot): List<String> = step.commands.fold(
        onSuccess = { commands ->
            FlowLint.lint(commands, snapshot.translations).map { "${step.label}, line ${it.line}: [${it.code}] ${it.message}" }
        },
        onFailure = { listOf("${step.label} doesn't read: ${it.message}") },
    )

    /** A unit of the project whose steps this step repeats, preferring the shared module's. */
    private fun copyOf(step: Step, snapshot: LintSnapshot, shared: ModuleEntry?): String? {
        val lines = stepLines(step.source)
        if (lines.size < 2 || FlowUnits.hasFunctions(step.source)) return null
        val original = snapshot.units
            .filter { it.id != step.unit?.id && !FlowUnits.hasFunctions(it.source) }
            .filter { shared == null || step.unit?.module != shared.id || it.module == shared.id }
            .filter { other -> stepLines(other.source).let { it.size >= 2 && (it == lines || it.size < lines.size && lines.windowed(it.size).contains(it)) } }
            .sortedByDescending { it.module == shared?.id }
            .firstOrNull() ?: return null
        val module = snapshot.modules.firstOrNull { it.id == original.module }?.name
        return "${step.label} looks like a copy of unit '${original.name}' (${original.id}${module?.let { ", module $it" }.orEmpty()}): reuse that unit instead."
    }

    /** A source's step lines, trimmed and with comments and blank lines left out. */
    private fun stepLines(source: String): List<String> =
        source.lines().map { it.substringBefore("//").trim().replace(Regex("\\s+"), " ") }.filter { it.isNotEmpty() }

    private fun placement(scenario: ScenarioDefinition, steps: List<Step>, snapshot: LintSnapshot, shared: ModuleEntry?): List<String> {
        val folders = snapshot.folders.associateBy { it.id }
        fun namedAfterModule(folderId: String?, what: String): String? {
            var folder = folderId?.let { folders[it] }
            while (folder != null) {
                val module = snapshot.modules.firstOrNull { it.id == folder!!.moduleId }
                if (module != null && folder.name.equals(module.name, ignoreCase = true)) {
                    return "$what is in folder '${folder.path}', named after its module '${module.name}': put it at the module's top level."
                }
                folder = folder.parentId?.let { folders[it] }
            }
            return null
        }
        val foldersNamed = listOfNotNull(namedAfterModule(scenario.folder, "The scenario")) +
            steps.mapNotNull { step -> step.unit?.let { namedAfterModule(it.folder, step.label) } }
        val outsideShared = steps.mapNotNull { step ->
            val unit = step.unit?.takeIf { it.module != shared?.id } ?: return@mapNotNull null
            // The scenario under review counts too: save_scenario reviews a draft not yet stored.
            val otherModules = (snapshot.scenarios.filter { it.id != scenario.id } + scenario).filter { unit.id in it.flowIds && it.module != unit.module }
                .mapNotNull { other -> snapshot.modules.firstOrNull { it.id == other.module }?.name }.distinct()
            if (otherModules.isEmpty()) null
            else "${step.label} is shared with scenarios of module ${otherModules.joinToString()}: " +
                "shared steps belong in ${shared?.let { "the shared module '${it.name}'" } ?: "a shared module such as common"}."
        }
        return (foldersNamed + outsideShared).distinct()
    }

    /** A `group { } orElse { }` whose fallback reinstalls or clears the app. */
    private fun retryResets(step: Step): List<String> = FlowCommandParser.walk(step.commands.getOrDefault(emptyList()))
        .filterIsInstance<GroupCommand>()
        .filter { group -> FlowCommandParser.walk(group.secondaryCommands()).any { it is InstallAppCommand || (it is ShellCommand && "pm clear" in it.command) } }
        .map {
            "${step.label}, line ${it.line}: a retry (group … orElse) resets the app; the scenario should start clean " +
                "instead (a reset mid-run hides why the first try failed)."
        }

    private fun dialogsLeftOn(steps: List<Step>): String? {
        val (step, last) = steps.flatMap { step ->
            FlowCommandParser.walk(step.commands.getOrDefault(emptyList())).filterIsInstance<DismissInterruptingDialogsCommand>().map { step to it }
        }.lastOrNull() ?: return null
        return if (!last.enabled) null
        else "dismissInterruptingDialogs(true) (${step.label}, line ${last.line}) is still on at the scenario's end: " +
            "end the steps it guards with dismissInterruptingDialogs(false)."
    }
}
