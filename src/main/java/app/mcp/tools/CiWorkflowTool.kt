package app.mcp.tools

import ge.devtool.app.git.GitTrust
import ge.devtool.app.model.DevicePlatform
import ge.devtool.app.plugin.api.mcp.McpTool
import ge.devtool.app.plugin.api.mcp.McpToolResult
import ge.devtool.app.plugin.api.mcp.McpToolTier
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.intOrNull
import java.io.File

/**
 * The `ci_workflow` tool: the CLI command and a ready-to-commit GitHub Actions workflow that run the
 * open project's tests in CI. The build steps are the app's own, so the tool takes the build command
 * and the produced artifact as arguments and fills in placeholder defaults to replace.
 *
 * What runs comes from a shared **preset** (see `run_preset`) or from a suite or scenario name, with
 * the retry policy given as arguments. The workflow reports to Zephyr Scale when asked, with the
 * `ZEPHYR_TOKEN` secret.
 */
object CiWorkflowTool {

    fun buildTool(session: AppState, locate: () -> ProjectLocation?): McpTool = FlowMcpTools.newTool(
        name = "ci_workflow",
        description =
            "The CLI command and a ready-to-commit GitHub Actions workflow (.github/workflows/) " +
                "that run the open project's tests in CI: `suite` (by name), `scenario` (a scenario " +
                "or chain), and/or a shared `preset` (its devices, split, retries; with several " +
                "suites also give `suite`). `platform`: android, ios or both (default: the preset's, else android). The job installs the " +
                "CLI (example-org/e2e-cli action), builds the app, starts an emulator or simulators, " +
                "installs the app and runs the command; mocks the scenarios select are served by " +
                "themselves. Give the app's build with `androidBuild` + `androidApk` and `iosBuild` " +
                "+ `iosApp` (else placeholders to replace), `iosSimulator` (default iPhone 16), " +
                "`retries` and `failFast` (not with a preset), `inAppSdk` (default true: drive " +
                "through the in-app SDK, see sdk_setup), `zephyr` (report to Zephyr Scale with the ZEPHYR_TOKEN " +
                "secret). `projectPath` " +
                "defaults to the project folder's path in its Git repository.",
        schema = """{"type":"object","properties":{"suite":{"type":"string"},"scenario":{"type":"string"},"preset":{"type":"string"},"platform":{"type":"string","enum":["android","ios","both"]},"projectPath":{"type":"string"},"androidBuild":{"type":"string"},"androidApk":{"type":"string"},"iosBuild":{"type":"string"},"iosApp":{"type":"string"},"iosSimulator":{"type":"string"},"retries":{"type":"integer","minimum":0,"maximum":5},"failFast":{"type":"boolean"},"inAppSdk":{"type":"boolean"},"zephyr":{"type":"boolean"}},"additionalProperties":false}""",
        tier = McpToolTier.READ,
    ) { args -> run(session, args, locate()) }

    private fun run(session: AppState, args: JsonObject, location: ProjectLocation?): McpToolResult {
        val presetName = JsonArgs.getString(args, "preset")
        // The preset is resolved first because the suite, platform and device-count checks below
        // all depend on it.
        val preset = resolvePreset(session, presetName).getOrElse {
            return McpToolResult.error(it.message.orEmpty())
        }
        val (suite, scenario) = resolveSuiteAndScenario(session, args, preset).getOrElse {
            return McpToolResult.error(it.message.orEmpty())
        }
        val platforms = resolvePlatforms(JsonArgs.getString(args, "platform"), preset).getOrElse {
            return McpToolResult.error(it.message.orEmpty())
        }
        val retriesArg = args["retries"] as? JsonPrimitive
        // A string such as "3" is rejected rather than parsed, and a fraction or JSON null gives
        // no int, so any present value that isn't a whole number falls through to the error below.
        val retries = if (retriesArg == null || retriesArg.isString) null else retriesArg.intOrNull
        if (args["retries"] != null && (retries == null || retries !in 0..5)) {
            return McpToolResult.error("`retries` is a whole number from 0 to 5.")
        }
        // Retries of 0 and failFast false are allowed with a preset, since they don't conflict
        // with its own settings.
        if (preset != null && ((retries ?: 0) > 0 || JsonArgs.getBoolean(args, "failFast") == true)) {
            return McpToolResult.error(
                "A preset carries its own retries and failFast; change them with run_preset.",
            )
        }

        // An explicit `projectPath` wins over the located one and never carries a note.
        val projectPath = optionalString(args, "projectPath")?.let(::projectPathOf)
            ?: projectPathFor(location)
        val run = CiRun(
            projectPath = projectPath.value,
            suite = suite,
            scenario = scenario,
            preset = preset?.name,
            retries = retries,
            failFast = JsonArgs.getBoolean(args, "failFast") ?: false,
            inAppSdk = JsonArgs.getBoolean(args, "inAppSdk") ?: true,
        )
        val jobs = platforms.map { platform -> ciJobFor(platform, args, preset) }
        val zephyr = JsonArgs.getBoolean(args, "zephyr") ?: false
        return McpToolResult.text(
            ReadmeWriter.readme(run, jobs, zephyr, projectPath.note),
        )
    }

    /** The preset the run uses, if any, checked to run in CI: it has devices, none of them named
     * (a CI job starts new ones with other serials), it is shared, and it isn't a manual preset. */
    private fun resolvePreset(session: AppState, name: String?): Result<RunPreset?> {
        // A blank or whitespace-only name means no preset, not an error.
        val wanted = name?.trim()?.takeIf { it.isNotEmpty() } ?: return Result.success(null)
        val presets = session.presetStore.presets.value
        // Names are matched case-insensitively, and the first match wins.
        val preset = presets
            .firstOrNull { it.name.equals(wanted, ignoreCase = true) }
            ?: return failure(
                "No run preset \"$wanted\". Known: ${
                    presets.joinToString { it.name }.ifEmpty { "none" }
                }.",
            )
        // Devices without `anyDevice` are tied to a serial that a fresh CI emulator or simulator
        // won't have.
        val named = preset.devices.filter { !it.anyDevice }
        return when {
            preset.devices.isEmpty() ->
                failure("Preset \"${preset.name}\" has no devices; add some with run_preset.")
            named.isNotEmpty() ->
                failure(
                    "Preset \"${preset.name}\" names devices (${named.joinToString { it.serial.orEmpty() }}), and " +
                        "a CI job starts new ones with other serials. Save a CI preset with any N " +
                        "android or ios: run_preset {devices: [{platform, any}]}.",
                )
            !preset.shared ->
                failure(
                    "Preset \"${preset.name}\" is kept on this computer, so CI can't read it. Share " +
                        "it: run_preset {action: save, name, shared: true}.",
                )
            preset.split == SplitMode.MANUAL ->
                failure("Manual presets run only in the app; use a Same or Balanced preset in CI.")
            else -> Result.success(preset)
        }
    }

    /** The names the command carries: a named suite or scenario, matched case-insensitively; giving
     * neither is allowed only when the project has at most one suite.
     *
     * @return Result wrapping the pair, or failure when the arguments don't pick one. */
    private fun resolveSuiteAndScenario(
        session: AppState,
        args: JsonObject,
        preset: RunPreset?,
    ): Result<Pair<String?, String?>> {
        val suiteName = optionalString(args, "suite")
        val scenarioName = optionalString(args, "scenario")
        if (suiteName != null && scenarioName != null) {
            return failure("Give `suite` or `scenario`, not both.")
        }
        val suites = session.suiteStore.suites.value
        val suite = when {
            // Keeps the stored spelling, so the command carries the suite's own name whatever case
            // was typed.
            suiteName != null -> suites.firstOrNull { it.name.equals(suiteName, ignoreCase = true) }?.name
                ?: return failure(
                    "No suite \"$suiteName\". Known: ${suites.joinToString { it.name }.ifEmpty { "none (add one on Home)" }}.",
                )
            else -> null
        }
        val scenario = when {
            scenarioName != null -> {
                // Scenarios come before chains, so on a case-insensitive name clash the scenario
                // wins.
                val names = session.scenarioStore.scenarios.value.map { it.name } +
                    session.scenarioStore.chains.value.map { it.name }
                names.firstOrNull { it.equals(scenarioName, ignoreCase = true) }
                    ?: return failure("No scenario or chain \"$scenarioName\".")
            }
            else -> null
        }
        // Giving neither name is accepted with zero or one suite; the command then names nothing.
        if (suite == null && scenario == null && suites.size > 1) {
            return failure(
                "The project has ${suites.size} suites; name one with `suite`: ${
                    suites.joinToString { it.name }
                }.",
            )
        }
        // Checked after the lookups, so an unknown scenario is reported before this conflict.
        if (preset != null && scenario != null) {
            return failure("A preset runs a suite; give `suite`, not `scenario`.")
        }
        return Result.success(suite to scenario)
    }

    /** Which runners the workflow drives: a preset's devices must all be on one platform, which then
     * must match `platform` if given; otherwise the explicit `platform`, and Android without either.
     *
     * @return Result wrapping the platforms, or failure when they are mixed or contradictory. */
    private fun resolvePlatforms(platform: String?, preset: RunPreset?): Result<List<Platform>> {
        val presetPlatforms = preset?.devices?.map {
            if (it.platform == DevicePlatform.IOS) Platform.IOS else Platform.ANDROID
        }?.distinct()
        // One runner per job can host only one platform, so a preset must not span two.
        if (preset != null && presetPlatforms?.size != null && presetPlatforms.size > 1) {
            return failure(
                "Preset \"${preset.name}\" mixes Android and iOS devices; one CI runner can't host " +
                    "both. Save one preset per platform.",
            )
        }
        val requested = when (platform) {
            "android" -> listOf(Platform.ANDROID)
            "ios" -> listOf(Platform.IOS)
            "both" -> listOf(Platform.ANDROID, Platform.IOS)
            // Without `platform`, a preset decides the platforms, and Android is used when there
            // is no preset either.
            null -> presetPlatforms ?: listOf(Platform.ANDROID)
            else -> return failure("`platform` is android, ios or both.")
        }
        // With a preset, "both" always fails here, because the preset has exactly one platform.
        // `single()` can't throw: resolvePreset rejects presets with no devices, and the check
        // above rejects mixed ones.
        if (preset != null && presetPlatforms != null && requested != presetPlatforms) {
            return failure(
                "Preset \"${preset.name}\" runs on ${presetPlatforms.single().label}; leave " +
                    "`platform` out or match it.",
            )
        }
        return Result.success(requested)
    }

    /** One job per platform: the preset's device count on that platform (at least one) and the app's
     * build command and artifact, with placeholder defaults. */
    private fun ciJobFor(
        platform: Platform,
        args: JsonObject,
        preset: RunPreset?,
    ): CiJob {
        // Counts only this platform's entries, and an entry without a count stands for one device.
        // For example, entries with counts 2 and null give 3. Without a preset, or when the preset
        // has none on this platform, the count is raised to 1.
        val count = (preset?.devices ?: emptyList())
            .filter { (it.platform == DevicePlatform.IOS) == (platform == Platform.IOS) }
            .sumOf { it.count ?: 1 }
            .coerceAtLeast(1)
        return when (platform) {
            Platform.ANDROID -> CiJob(
                platform = platform,
                devices = count,
                buildCommand = optionalString(args, "androidBuild") ?: "./gradlew :app:assembleDebug",
                appPath = optionalString(args, "androidApk") ?: "app/build/outputs/apk/debug/app-debug.apk",
            )
            Platform.IOS -> CiJob(
                platform = platform,
                devices = count,
                buildCommand = optionalString(args, "iosBuild")
                    ?: "xcodebuild -scheme App -sdk iphonesimulator -configuration Debug -derivedDataPath build build",
                appPath = optionalString(args, "iosApp") ?: "build/Build/Products/Debug-iphonesimulator/App.app",
                simulator = optionalString(args, "iosSimulator") ?: "iPhone 16",
            )
        }
    }

    /** Resolve the project context to its folder and enclosing Git repository. `null` when the
     * context holds no project. */
    fun resolveProjectRef(context: ProjectContext): ProjectLocation? {
        val resolved = context.project ?: return null
        return ProjectLocation(
            folder = resolved.folder,
            repoRoot = repoRootOf(resolved.gitState.value, resolved.folder),
        )
    }

    /** The enclosing repo root behind one [GitState], paired with the folder by
     * [resolveProjectRef]; repository-less states contribute nothing. */
    fun repoRootOf(state: GitState, folder: File): File? = when (state) {
        is GitState.Available -> File(state.root)
        is GitState.Untrusted -> File(state.root)
        is GitState.Failed -> File(state.root)
        // This state holds no root of its own, so the root is looked up from the folder.
        GitState.RepoRoot -> GitTrust.repoRoot(folder)
        // These states give no repository, which leads projectPathFor to the `e2e/` placeholder
        // and its note.
        GitState.NotInstalled, GitState.Unresolved -> null
    }

    /** Where the project sits in its Git repository: its path relative to the repo root, or a note
     * to commit its folder when it isn't in a repository. */
    private fun projectPathFor(location: ProjectLocation?): ProjectPath {
        val folder = location?.folder?.canonicalFile
        val root = location?.repoRoot?.canonicalFile
        // Both paths are canonical, so symlinks and `..` don't defeat the prefix test.
        // `File.startsWith` compares whole path components, so `/repo-x` is not inside `/repo`.
        val relative = if (folder != null && root != null && folder.startsWith(root)) {
            folder.relativeTo(root).invariantSeparatorsPath
        } else {
            null
        }
        return when {
            relative == null -> ProjectPath(
                value = "e2e/",
                note = "The project isn't in a Git repository: commit its folder to the app's " +
                    "repository and set `e2e/` to its path.",
            )
            // An empty relative path means the project folder is the repository root itself.
            relative.isEmpty() -> ProjectPath(value = "./", note = null)
            else -> projectPathOf(relative)
        }
    }

    /**
     * Normalises to exactly one trailing slash: "tests/e2e" and "tests/e2e//" both become
     * "tests/e2e/".
     */
    private fun projectPathOf(path: String): ProjectPath =
        ProjectPath(value = path.trimEnd('/') + "/", note = null)

    /** Where the project sits inside the repository, and a note when it doesn't belong to one. */
    private data class ProjectPath(val value: String, val note: String?)

    private fun optionalString(args: JsonObject, name: String): String? =
        JsonArgs.getString(args, name)?.trim()?.takeIf { it.isNotEmpty() }

    /**
     * Every validation error travels as this exception, and its message is shown to the caller
     * through `it.message`.
     */
    private fun <T> failure(message: String): Result<T> =
        Result.failure(IllegalArgumentException(message))
}
