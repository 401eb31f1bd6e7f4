package app.mcp.tools

/**
 * Renders the `devscenario run` command and a GitHub Actions workflow that
 * builds the app and runs it.
 */
internal object WorkflowWriter {

    /** Characters that POSIX shells treat as plain words — anything else is quoted. */
    private val SAFE_WORD_PATTERN = Regex("[A-Za-z0-9._/:@%+=-]+")

    /**
     * One single-line `devscenario run` command for [platform]. Without a
     * preset, an iOS command names its platform. The artifacts go under
     * `reports/<platform>` when there are several jobs, else under `reports`.
     */
    fun cliCommand(run: CiRun, platform: Platform, multipleJobs: Boolean): String = buildList {
        add("devscenario run ${shellQuote(run.projectPath)}")
        run.suite?.let { add("--suite ${shellQuote(it)}") }
        run.scenario?.let { add("--scenario ${shellQuote(it)}") }
        run.preset?.let { add("--preset ${shellQuote(it)}") }
        // A preset is passed with no platform flag. Without one, only iOS is named, so an Android
        // command without a preset has no platform flag.
        if (run.preset == null && platform == Platform.IOS) add("--platform ios")
        if (run.inAppSdk) add("--${platform.label}-driver-mode in-app-sdk")
        // Pass the flag only for a positive count.
        run.retries?.takeIf { it > 0 }?.let { add("--retries $it") }
        if (run.failFast) add("--fail-fast")
        add("--artifact-root ${artifactRoot(platform, multipleJobs)}")
        add("--pretty")
    }.joinToString(" ")

    /**
     * The `.github/workflows/devscenario.yml` content: one job per entry of
     * [jobs], each building the app and running the command, then optionally
     * pushing the reports to Zephyr and uploading them.
     */
    fun workflowYaml(run: CiRun, jobs: List<CiJob>, reportToZephyr: Boolean): String =
        buildString {
            appendLine("name: Dev Scenario tests")
            appendLine()
            appendLine("on:")
            appendLine("  pull_request:")
            appendLine("  workflow_dispatch:")
            appendLine()
            appendLine("jobs:")
            // Several jobs get per-platform report roots. Two jobs write to reports/android and
            // reports/ios, and a single job writes to reports.
            val multipleJobs = jobs.size > 1
            jobs.forEachIndexed { index, job ->
                if (index > 0) appendLine()
                when (job.platform) {
                    Platform.ANDROID -> appendAndroidJob(run, job, multipleJobs)
                    Platform.IOS -> appendIosJob(run, job, multipleJobs)
                }
                if (reportToZephyr) {
                    // The same root the command got as --artifact-root, so the push and the upload
                    // read what the run wrote.
                    appendZephyrReport(reportDir = artifactRoot(job.platform, multipleJobs))
                }
                appendUploadReports(job.platform, artifactRoot(job.platform, multipleJobs))
            }
        }

    /** The artifact root for one job: per platform when there are several jobs. */
    private fun artifactRoot(platform: Platform, multipleJobs: Boolean): String =
        if (multipleJobs) "reports/${platform.label}" else "reports"

    private fun StringBuilder.appendAndroidJob(run: CiRun, job: CiJob, multipleJobs: Boolean) {
        appendLine("  android:")
        appendLine("    runs-on: ubuntu-latest")
        appendLine("    timeout-minutes: 60")
        appendLine("    steps:")
        appendSetupSteps()
        // Lets the emulator use KVM on the runner.
        appendLine("      - name: Enable KVM (Android emulator)")
        appendLine("        run: |")
        // The udev rule gives every user read/write (0666) on /dev/kvm. Reloading and triggering
        // apply it without a reboot.
        appendLine("""          echo 'KERNEL=="kvm", GROUP="kvm", MODE="0666", OPTIONS+="static_node=kvm"' | sudo tee /etc/udev/rules.d/99-kvm4all.rules""")
        appendLine("          sudo udevadm control --reload-rules")
        appendLine("          sudo udevadm trigger --name-match=kvm")
        appendLine("      - name: Build the app")
        appendRunScript(job.buildCommand)
        appendLine("      - name: Run the tests on an emulator")
        if (job.devices > 1) {
            // This is only a YAML comment. The action still starts a single emulator.
            appendLine("        # The preset asks for ${job.devices} Android devices; this action starts one emulator.")
        }
        appendLine("        uses: reactivecircus/android-emulator-runner@v2")
        appendLine("        with:")
        appendLine("          api-level: 34")
        appendLine("          arch: x86_64")
        appendLine("          target: google_apis")
        appendLine("          disable-animations: true")
        // Lines under the literal block scalar are script content.
        appendLine("          script: |")
        // -r replaces an app already installed on the emulator.
        appendLine("            adb install -r ${shellQuote(job.appPath)}")
        // cliCommand returns one line, so it stays inside the script block as a single command.
        appendLine("            ${cliCommand(run, Platform.ANDROID, multipleJobs)}")
    }

    private fun StringBuilder.appendIosJob(run: CiRun, job: CiJob, multipleJobs: Boolean) {
        appendLine("  ios:")
        appendLine("    runs-on: macos-latest")
        appendLine("    timeout-minutes: 60")
        appendLine("    steps:")
        appendSetupSteps()
        appendLine("      - name: Build the app for the simulator")
        appendRunScript(job.buildCommand)
        val simulators = if (job.devices > 1) "${job.devices} simulators" else "a simulator"
        appendLine("      - name: Boot $simulators and install the app")
        appendLine("        run: |")
        // \$ keeps Kotlin from templating, so the shell receives $(seq 1 N). For devices = 3 the
        // loop runs with i = 1, 2, 3.
        appendLine("          for i in \$(seq 1 ${job.devices}); do")
        // Inside a raw string, ${"$"} is the way to emit a literal $. Each simulator gets its own
        // name, "Dev Scenario 1", "Dev Scenario 2", and so on.
        appendLine("""            UDID=${"$"}(xcrun simctl create "Dev Scenario ${"$"}i" ${shellQuote(job.simulator)})""")
        appendLine("""            xcrun simctl boot "${"$"}UDID"""")
        // -b blocks until the device has finished booting, so the install never runs against a
        // half-booted simulator.
        appendLine("""            xcrun simctl bootstatus "${"$"}UDID" -b""")
        appendLine("""            xcrun simctl install "${"$"}UDID" ${shellQuote(job.appPath)}""")
        appendLine("          done")
        appendLine("      - name: Run the tests")
        appendRunScript(cliCommand(run, Platform.IOS, multipleJobs))
    }

    private fun StringBuilder.appendSetupSteps() {
        appendLine("      - uses: actions/checkout@v4")
        appendLine("      - uses: actions/setup-java@v4")
        appendLine("        with:")
        appendLine("          distribution: temurin")
        appendLine("          java-version: '17'")
        appendLine("      - uses: devscenario/e2e-cli@v1   # installs the latest CLI; pin one with `with: version: <x.y.z>`")
    }

    private fun StringBuilder.appendZephyrReport(reportDir: String) {
        appendLine("      - name: Report to Zephyr Scale")
        // always() runs the step even after the test step failed, so failing runs are still
        // reported.
        appendLine("        if: always()")
        appendLine("        env:")
        // The escaped $ leaves ${{ }} in the YAML for Actions to resolve at run time.
        appendLine("          DS_ZEPHYR_TOKEN: \${{ secrets.ZEPHYR_TOKEN }}")
        appendRunScript("devscenario zephyr push $reportDir")
    }

    /**
     * Writes [script] as a `run: |` block: blank lines are dropped, the others
     * indented and trimmed at the end.
     */
    private fun StringBuilder.appendRunScript(script: String) {
        appendLine("        run: |")
        // trimIndent removes the shared indentation of a multi-line script. Each line is then
        // re-indented ten spaces, the depth under "run: |".
        script.trimIndent().lines().filter(String::isNotBlank).forEach { line ->
            appendLine("          ${line.trimEnd()}")
        }
    }

    private fun StringBuilder.appendUploadReports(platform: Platform, reportDir: String) {
        appendLine("      - name: Upload reports")
        // Runs on failure too, so reports of failed runs can still be downloaded.
        appendLine("        if: always()")
        appendLine("        uses: actions/upload-artifact@v4")
        appendLine("        with:")
        appendLine("          name: devscenario-${platform.label}")
        appendLine("          path: $reportDir/")
    }

    /**
     * Quotes a POSIX-shell word when it contains anything beyond the plain-word
     * alphabet ('/' and '.' are plain so paths stay readable). Single quotes
     * inside the word are escaped as `'\''`.
     */
    fun shellQuote(word: String): String =
        if (word.matches(SAFE_WORD_PATTERN)) word else "'${word.replace("'", "'\\''")}'"
}
