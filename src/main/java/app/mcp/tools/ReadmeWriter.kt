/*
 * Builds the markdown readme for a CI setup: a bash block with one `devscenario run` command per
 * job, the generated workflow in a yaml block, then a bulleted list of notes. The commands and the
 * workflow come from WorkflowWriter. `readme` passes it the same job-count test that
 * `workflowYaml` applies, so the commands' artifact roots match the workflow's. `collectNotes`
 * checks each job and the run settings to pick the notes; no state is kept between calls.
 */
package app.mcp.tools

/**
 * Renders the readme text for a CI setup: the command, the workflow and the
 * notes to act on before committing.
 */
internal object ReadmeWriter {

    /**
     * The `## Command` section with one command per job, the
     * `## Workflow: .github/workflows/devscenario.yml` section and, when there
     * are any, the notes under `## Before committing`.
     */
    fun readme(run: CiRun, jobs: List<CiJob>, reportToZephyr: Boolean, extraNote: String?): String =
        buildString {
            // With two or more jobs, each command writes under `reports/<platform>`; with one job,
            // under `reports`.
            val multipleJobs = jobs.size > 1
            appendLine("## Command")
            appendLine()
            appendLine("Run from the repository root, with the app installed on a running emulator or simulator:")
            appendLine()
            appendLine("```bash")
            jobs.forEach { job ->
                appendLine(WorkflowWriter.cliCommand(run, job.platform, multipleJobs))
            }
            appendLine("```")
            appendLine()
            appendLine("## Workflow: `.github/workflows/devscenario.yml`")
            appendLine()
            appendLine("```yaml")
            // This is `append`, not `appendLine`, because the yaml already ends in a newline, so
            // the closing fence lands on its own line.
            append(WorkflowWriter.workflowYaml(run, jobs, reportToZephyr))
            appendLine("```")
            val notes = collectNotes(run, jobs, reportToZephyr, extraNote)
            if (notes.isNotEmpty()) {
                appendLine()
                appendLine("## Before committing")
                appendLine()
                notes.forEach { appendLine("- $it") }
            }
        }

    /** The notes listed under `## Before committing`. */
    private fun collectNotes(
        run: CiRun,
        jobs: List<CiJob>,
        reportToZephyr: Boolean,
        extraNote: String?,
    ): List<String> = buildList {
        // The caller's extra note, when given, is listed before the generated ones.
        extraNote?.let(::add)
        jobs.forEach { job ->
            // Exact match against the placeholders.
            val usedPlaceholder = when (job.platform) {
                // The note needs both values to equal the defaults; replacing only one of them
                // drops it.
                Platform.ANDROID ->
                    job.buildCommand == "./gradlew :app:assembleDebug" &&
                        job.appPath == "app/build/outputs/apk/debug/app-debug.apk"
                Platform.IOS ->
                    job.buildCommand == "xcodebuild -scheme App -sdk iphonesimulator -configuration Debug -derivedDataPath build build" &&
                        job.appPath == "build/Build/Products/Debug-iphonesimulator/App.app"
            }
            if (usedPlaceholder) {
                add(
                    "The ${job.platform.label} build command and app path are placeholders " +
                        "(`${job.buildCommand}`, `${job.appPath}`): replace them with the app's own.",
                )
            }
            // Android only: the workflow starts a single emulator, while the iOS job boots
            // `devices` simulators in a loop.
            if (job.platform == Platform.ANDROID && job.devices > 1) {
                add(
                    "The preset asks for ${job.devices} Android devices, and the emulator action starts one: " +
                        "the run uses the one that is online. For more, start further emulators in the job, " +
                        "or save a preset with any 1 android.",
                )
            }
        }
        if (run.inAppSdk) {
            add(
                "The command drives the app through the in-app SDK; a build without it runs on UIAutomator / " +
                    "XCUITest instead (sdk_setup shows how to add it to the build CI installs).",
            )
        }
        // The workflow reads this secret into `DS_ZEPHYR_TOKEN` for the push step.
        if (reportToZephyr) {
            add("Add the Zephyr Scale API token as the repository secret ZEPHYR_TOKEN.")
        }
        // Added every time, so the `Before committing` section always appears.
        add(
            "Mocks: scenarios that select mock groups get them by themselves; commit the project's " +
                "mocks/ folder (Track in Git on the group). The app needs the network interceptor for them.",
        )
    }
}
