package app.mcp.tools

import ge.devtool.app.e2e.engine.AddMediaCommand
import ge.devtool.app.e2e.engine.AssertScreenshotCommand
import ge.devtool.app.e2e.engine.DismissInterruptingDialogsCommand
import ge.devtool.app.e2e.engine.E2eCommand
import ge.devtool.app.e2e.engine.E2eFlowInput
import ge.devtool.app.e2e.engine.FlowCommandParser
import ge.devtool.app.e2e.engine.InstallAppCommand
import ge.devtool.app.e2e.engine.LocatorDiagnostic
import ge.devtool.app.e2e.engine.OpenLinkCommand
import ge.devtool.app.e2e.engine.PushFileCommand
import ge.devtool.app.e2e.engine.SetLanguageCommand
import ge.devtool.app.e2e.engine.ShellCommand
import ge.devtool.app.e2e.engine.UseProfileCommand
import ge.devtool.app.e2e.engine.WaitForValueCommand
import ge.devtool.app.model.ConnectedDevice
import ge.devtool.app.model.DevicePlatform
import ge.devtool.app.util.AdbCommandRunner
import java.io.ByteArrayInputStream
import java.io.File
import javax.imageio.ImageIO
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json

/** One unit to run: the saved unit's [flowId] (null for a draft or inline step), its [label], [source] and file. */
data class UnitJob(val flowId: String?, val label: String, val source: String, val unitPath: String?)

/** Thrown by a step that fails; its message is the step's error. */
class StepFailure(message: String) : Exception(message)

/** Thrown at the next command once a stop was asked for. */
class RunStopped : Exception("Stopped by the user.")

/**
 * Runs units on one [device]: inlines and parses each unit's .ds source, then runs its commands in
 * order through the device's [driver] (selectors through `driver.find`, waits that poll, assertions,
 * screenshots). Each unit gets a report folder with its screenshot PNG and `events.jsonl`.
 */
class FlowExecutor(
    private val state: AppState,
    private val device: ConnectedDevice,
    private val updateScreenshots: Boolean,
    private val stopRequested: () -> Boolean,
    private val driver: DeviceDriver = driverFor(device),
) {
    private val projectDir = state.requireProjectDir()
    private val output = mutableListOf<String>()
    private val events = mutableListOf<ReportEvent>()
    private var job = UnitJob(null, "", "", null)
    private var step = 0
    private var reportDir = File(".")
    private var profile: String? = runCatching { state.paramProfiles.activeProfileFlow.value?.name }.getOrNull()
    private val languages = mutableMapOf<String, String>()
    private var dismissDialogs = false

    /** Starts the next units in [binding]'s language: for its app, or every app that has the language. */
    fun startIn(binding: RunBinding?) {
        val code = binding?.languageCode ?: return
        state.translations.apps.value
            .filter { if (binding.languageAppId.isNullOrEmpty()) ConfigHelper.findLanguageCode(it, code) != null else it.id == binding.languageAppId }
            .forEach { languages[it.id] = code }
    }

    /** Runs [unit] with its report in [dir]; [progress] gets the record after each step. */
    fun runUnit(unit: UnitJob, dir: File, progress: (RunRecord) -> Unit = {}): RunRecord {
        job = unit
        reportDir = dir.apply { mkdirs() }
        output.clear()
        events.clear()
        step = 0
        val startedAt = System.currentTimeMillis()
        val running = RunRecord(unit.flowId, RunStatus.RUNNING, startedAt, name = unit.label, device = device.displayName, reportDir = dir.path)
        fun line(text: String) {
            output += text
            progress(running.copy(output = output.toList()))
        }
        line("Run ${unit.label} on ${device.displayName} (${device.serial})")
        val (status, error) = try {
            execute(parse(unit))
            RunStatus.PASSED to null
        } catch (e: RunStopped) {
            RunStatus.STOPPED to e.message
        } catch (e: Throwable) {
            val message = if (e is StepFailure) e.message.orEmpty() else e.message ?: e.javaClass.simpleName
            line(if (step > 0) "step $step ❌ $message" else "❌ $message")
            RunStatus.FAILED to message
        }
        val screenshot = capture()?.let { File(dir, "screenshot.png").apply { writeBytes(it) }.path }
        File(dir, "events.jsonl").writeText(events.joinToString("") { EVENTS.encodeToString(ReportEvent.serializer(), it) + "\n" })
        line("${status.name}${error?.let { ": $it" }.orEmpty()}")
        output += SerialFormatter.REPORT_PREFIX + dir.path
        File(dir, "output.txt").writeText(output.joinToString("\n"))
        val ended = System.currentTimeMillis()
        return running.copy(
            status = status, finishedAt = ended, durationMs = ended - startedAt, error = error,
            output = output.toList(), screenshot = screenshot,
        )
    }

    /** The unit's commands: its source inlined against the project's functions, then parsed. */
    private fun parse(unit: UnitJob): List<E2eCommand> {
        val inlined = when (val checked = FlowChecker.checkFlow(unit.source, state.store.files.value)) {
            is FlowChecker.FlowResult.Flow -> checked.inlined
            is FlowChecker.FlowResult.Functions -> throw StepFailure("A functions unit doesn't run on its own: call its functions from a flow.")
            is FlowChecker.FlowResult.Invalid -> throw StepFailure(checked.message)
        }
        return try {
            FlowCommandParser().parse(E2eFlowInput(unit.flowId ?: "__editor_run__", unit.label, inlined))
        } catch (e: IllegalArgumentException) {
            throw StepFailure(e.message.orEmpty())
        }
    }

    private fun execute(commands: List<E2eCommand>) {
        for (command in commands) {
            if (stopRequested()) throw RunStopped()
            step++
            run(command)
            output += "step $step ✓ line ${command.line}: ${command.commandType}"
        }
    }

    /** Runs one command; a failure throws [StepFailure]. */
    private fun run(command: E2eCommand) {
        when (command) {
            is TapCommand -> when (val target = command.target) {
                is SelectorTarget -> tapOn(resolve(target.selector))
                is PointTarget -> act { driver.tap(target.x, target.y) }
            }
            is IfCommand -> if (poll(resolve(command.visible), 0).isNotEmpty()) execute(command.body())
            is ForEachCommand -> command.iterations.forEach(::execute)
            is CallCommand -> execute(command.body())
            is GroupCommand -> try {
                execute(command.primaryCommands())
            } catch (e: StepFailure) {
                if (command.secondaryCommands().isEmpty()) throw e
                output += "step $step ✗ ${e.message} (${command.label ?: "group"}: its orElse steps run)"
                execute(command.secondaryCommands())
            }
            is EnvCommand -> output += "env for the app's next launch: " + command.environment().mapValues { text(it.value) }.keys.joinToString()
            is AssertScreenshotCommand -> assertScreenshot(text(command.name))
            is ShellCommand -> act { driver.shell(text(command.command)) }
            is PushFileCommand -> adb("push", projectFile(text(command.source)), text(command.target))
            is AddMediaCommand -> {
                val target = "/sdcard/Pictures/" + File(text(command.path)).name
                adb("push", projectFile(text(command.path)), target)
                act { driver.shell("am broadcast -a android.intent.action.MEDIA_SCANNER_SCAN_FILE -d file://$target") }
            }
            is InstallAppCommand -> adb("install", "-r", projectFile(text(command.path)))
            is OpenLinkCommand -> act { driver.shell("am start -a android.intent.action.VIEW -d '${text(command.url)}'") }
            is DismissInterruptingDialogsCommand -> dismissDialogs = command.enabled
            is SetLanguageCommand -> {
                val apps = state.translations.apps.value
                    .filter { app -> command.app == null || text(command.app) in listOf(app.prefix, app.id, app.name) }
                if (apps.isEmpty()) throw StepFailure("No translation app '${command.app}'.")
                val language = text(command.language)
                apps.forEach { languages[it.id] = ConfigHelper.findLanguageCode(it, language) ?: language }
            }
            is UseProfileCommand -> profile = command.profile
            is WaitForValueCommand -> waitForValue(command.reference.removePrefix("@"), text(command.equals))
            is LocatorDiagnostic -> Unit
            else -> throw StepFailure("`${command.commandType}` can't run in this build.")
        }
    }

    /** The text a step argument stands for: an `@reference` resolved, any other text as written. */
    private fun text(raw: String): String {
        if (!raw.startsWith("@")) return raw
        val ref = raw.removePrefix("@")
        if (ref.startsWith("profile.")) return value(ref.removePrefix("profile.").substringBefore('.'), ref.substringAfter("profile.").substringAfter('.'))
        if ('.' in ref) translation(ref.substringBefore('.'), ref.substringAfter('.'))?.let { return it }
        return value(profile ?: throw StepFailure("@$ref needs a param profile: none is active."), ref)
    }

    /** Param [key] in profile [name]: its fixed value, its secret, or its request's answer. */
    private fun value(name: String, key: String): String {
        val params = state.paramProfiles
        val found = params.profiles.value.firstOrNull { it.name.equals(name, true) || it.id == name }
            ?: throw StepFailure("No param profile '$name'.")
        found.params[key]?.let { return it }
        params.secretsFlow.value[found.name to key]?.let { return it }
        if (params.keyStore.value.kindOf(key) == KeyKind.REQUEST) {
            val fetched = runBlocking { params.fetchValue(found.name, key) }
            return fetched.value ?: throw StepFailure("@$key: ${fetched.error}")
        }
        throw StepFailure("@$key has no value in param profile '${found.name}'.")
    }

    /** Translation [key] of the app with [prefix] in its current language; null when no app has the prefix. */
    private fun translation(prefix: String, key: String): String? {
        val app = state.translations.apps.value.firstOrNull { it.prefix == prefix } ?: return null
        val language = languages[app.id] ?: app.activeLanguageCode
        return app.keys.firstOrNull { it.key == key }?.values?.get(language)
            ?: throw StepFailure("@$prefix.$key has no text in ${language ?: "the app's active language"}.")
    }

    /** Fetches request key [key] until its value is [expected], failing after the run's timeout. */
    private fun waitForValue(key: String, expected: String) {
        val start = System.currentTimeMillis()
        while (true) {
            val value = text("@$key")
            if (value == expected) return
            if (System.currentTimeMillis() - start >= WAIT_MS) throw StepFailure("@$key is \"$value\", not \"$expected\", after $WAIT_MS ms.")
            if (stopRequested()) throw RunStopped()
            Thread.sleep(POLL_MS)
        }
    }

    private fun resolve(selector: Selector): Selector = selector.copy(
        text = selector.text?.let(::text),
        id = selector.id?.let(::text),
        description = selector.description?.let(::text),
    )

    private fun projectFile(path: String): String = File(projectDir, path).path


    /**
     * Reads the screen until [selector] matches or [timeoutMs] has passed (at least one read);
     * records the wait and each read after the first in the report's events.
     */
    private fun poll(selector: Selector, timeoutMs: Long): List<UiElement> {
        val target = describe(selector)
        val start = System.currentTimeMillis()
        var last = start
        var first = true
        while (true) {
            if (!first) {
                Thread.sleep(POLL_MS)
                val now = System.currentTimeMillis()
                events += ReportEvent.Poll(target, now - last, step)
                last = now
            }
            first = false
            val found = try {
                driver.find(selector)
            } catch (e: Exception) {
                throw StepFailure("no hierarchy was read from ${device.serial}: ${e.message}")
            }
            observe()
            val elapsed = System.currentTimeMillis() - start
            if (found.isNotEmpty() || elapsed >= timeoutMs) {
                events += ReportEvent.Wait(target, timeoutMs, elapsed, found.isNotEmpty(), step)
                return found
            }
            if (stopRequested()) throw RunStopped()
            if (dismissDialogs) dismissDialog()
        }
    }

    /** Waits until [selector] matches (polling the screen), then taps the centre of the element a tap picks. */
    private fun tapOn(selector: Selector) {
        val element = SelectorMatcher.pick(poll(selector, WAIT_MS), selector)
            ?: throw StepFailure("No element matches ${describe(selector)} after $WAIT_MS ms.")
        val bounds = element.bounds?.takeIf { it.size == 4 }
            ?: throw StepFailure("The element ${describe(selector)} has no bounds to tap.")
        act { driver.tap((bounds[0] + bounds[2]) / 2, (bounds[1] + bounds[3]) / 2) }
    }

    /** Runs a device action; its failure fails the step. */
    private fun act(action: () -> Unit) = try {
        action()
    } catch (e: Exception) {
        throw StepFailure(e.message ?: e.javaClass.simpleName)
    }

    /** Compares the screen with the saved picture [name], or saves it with updateScreenshots. */
    private fun assertScreenshot(name: String) {
        val unitPath = job.unitPath ?: throw StepFailure("assertScreenshot(\"$name\") needs a saved flow: its pictures are saved by unit.")
        val baseline = PictureScanner.baseline(projectDir, device.platform.name.lowercase(), KeyNormalizer.normalize(device.displayName), unitPath, name)
        val png = capture() ?: throw StepFailure("The screen of ${device.serial} could not be captured.")
        if (updateScreenshots) {
            baseline.parentFile.mkdirs()
            baseline.writeBytes(png)
            output += "Saved picture $name"
            return
        }
        if (!baseline.isFile) {
            throw StepFailure("No saved picture '$name' for ${device.displayName}: run with updateScreenshots to save it.")
        }
        val difference = difference(baseline.readBytes(), png)
        if (difference > MAX_DIFFERENCE) {
            File(reportDir, "$name-actual.png").writeBytes(png)
            throw StepFailure("The screen differs from picture '$name' (${"%.2f".format(java.util.Locale.ROOT, difference * 100)}% of pixels).")
        }
    }

    /** The share of pixels that differ between two PNGs; 1 when their sizes differ. */
    private fun difference(expected: ByteArray, actual: ByteArray): Double {
        val a = ImageIO.read(ByteArrayInputStream(expected)) ?: return 1.0
        val b = ImageIO.read(ByteArrayInputStream(actual)) ?: return 1.0
        if (a.width != b.width || a.height != b.height) return 1.0
        var differing = 0L
        for (y in 0 until a.height) for (x in 0 until a.width) if (a.getRGB(x, y) != b.getRGB(x, y)) differing++
        return differing.toDouble() / (a.width.toLong() * a.height)
    }

    /** PNG bytes of the screen, or null when the capture fails. */
    private fun capture(): ByteArray? = runCatching { driver.screenshot() }.getOrNull()

    /** The screen the driver read last (Android), with its nodes; null when none was read. */
    private fun lastScreen(): Pair<String, List<HierarchyParser.Node>>? {
        val xml = HierarchyCache.get(device.serial, 60_000) ?: return null
        return runCatching { xml to HierarchyParser.parse(xml).nodes }.getOrNull()
    }

    /** What the run sees on the device (its app, the screen's first text, and the screens so far), for the scenario review. */
    private fun observe() {
        val (xml, nodes) = lastScreen() ?: return
        val screen = state.deviceState
        PACKAGE.find(xml)?.let { screen.foregroundApp.value = it.groupValues[1] }
        val title = nodes.firstOrNull { it.text.isNotBlank() }?.text ?: return
        if (isFloating(nodes)) {
            screen.floats.value = (screen.floats.value + title).distinct()
        } else {
            screen.currentScreen.value = title
            screen.visited.value = screen.visited.value + title
        }
    }

    /** A window that doesn't start at the screen's corner floats over the app: a dialog or pop-up. */
    private fun isFloating(nodes: List<HierarchyParser.Node>): Boolean =
        nodes.firstOrNull()?.bounds?.let { it.left > 0 || it.top > 0 } == true

    /** With dismissInterruptingDialogs on: closes a dialog over the screen with Back. */
    private fun dismissDialog() {
        val (_, nodes) = lastScreen() ?: return
        if (!isFloating(nodes)) return
        act { driver.pressKey("back") }
        output += "closed a dialog showing \"${nodes.map { it.text }.filter { it.isNotBlank() }.take(3).joinToString(" / ")}\""
    }

    private fun adb(vararg args: String) {
        if (device.platform != DevicePlatform.ANDROID) throw StepFailure("This step needs an Android device.")
        AdbCommandRunner.run(device.serial, 30.seconds, *args).getOrElse { throw StepFailure(it.message.orEmpty()) }
    }

    companion object {
        private const val WAIT_MS = 5_000L
        private const val POLL_MS = 500L
        private const val MAX_DIFFERENCE = 0.001
        private val EVENTS = Json { classDiscriminator = "type" }

        private val PACKAGE = Regex("""package="([^"]+)"""")

        /** The driver of [device]: adb for Android, an automation session for iOS. */
        fun driverFor(device: ConnectedDevice): DeviceDriver =
            if (device.platform == DevicePlatform.ANDROID) SerialDriver(device.serial) else DeviceLocks.sessionFor(device)

        /** A selector as output and reports name it. */
        fun describe(selector: Selector): String = listOfNotNull(
            selector.text?.let { "\"$it\"" },
            selector.id?.let { "id(\"$it\")" },
            selector.description?.let { "description(\"$it\")" },
            selector.textRegex?.let { "textRegex(\"$it\")" },
            selector.index?.let { "index($it)" },
        ).joinToString(".").ifEmpty { "an element" }
    }
}
