package app.mcp.tools

import ge.devtool.app.e2e.engine.E2eCommand
import ge.devtool.app.e2e.engine.E2eFlowInput
import ge.devtool.app.e2e.engine.FlowCommandParser
import ge.devtool.app.model.ConnectedDevice
import ge.devtool.app.model.DevicePlatform
import ge.devtool.app.util.AdbCommandRunner
import java.io.ByteArrayInputStream
import java.io.File
import javax.imageio.ImageIO
import kotlin.time.Duration.Companion.seconds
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
        } catch (e: Exception) {
            val message = if (e is StepFailure) e.message.orEmpty() else "${e.javaClass.simpleName}: ${e.message}"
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
            output += "step $step ✓ ${command.commandType}"
            observe()
        }
    }

    /** Runs one command; a failure throws [StepFailure]. */
    private fun run(command: E2eCommand) {
        when (command) {
            is TapCommand -> when (val target = command.target) {
                is SelectorTarget -> tapOn(waitFor(target.selector, DEFAULT_WAIT_MS))
                is PointTarget -> adb("shell", "input", "tap", "${target.x}", "${target.y}")
            }
            is IfCommand, is ForEachCommand, is CallCommand -> execute((command as? IfCommand)?.body()
                ?: (command as? ForEachCommand)?.body() ?: (command as CallCommand).body())
            is GroupCommand -> try {
                execute(command.primaryCommands())
            } catch (e: StepFailure) {
                output += "step $step ✗ ${e.message}; the group's other branch runs"
                execute(command.secondaryCommands())
            }
            is EnvCommand -> output += "env: ${command.environment().keys.joinToString()}"
            else -> throw StepFailure("`${command.commandType}` can't run on ${device.platform.name.lowercase()} in this build.")
        }
    }

    /** The first element [selector] matches within [timeoutMs], polling the screen; fails when none appears. */
    private fun waitFor(selector: Selector, timeoutMs: Long): UiElement =
        poll(selector, timeoutMs).firstOrNull() ?: throw StepFailure("No element matches ${describe(selector)} after ${timeoutMs} ms.")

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
            val elapsed = System.currentTimeMillis() - start
            if (found.isNotEmpty() || elapsed >= timeoutMs) {
                events += ReportEvent.Wait(target, timeoutMs, elapsed, found.isNotEmpty(), step)
                return found
            }
            if (stopRequested()) throw RunStopped()
        }
    }

    private fun tapOn(element: UiElement) {
        val bounds = element.bounds?.takeIf { it.size == 4 }
            ?: throw StepFailure("The element ${element.text ?: element.id ?: ""} has no bounds to tap.")
        adb("shell", "input", "tap", "${(bounds[0] + bounds[2]) / 2}", "${(bounds[1] + bounds[3]) / 2}")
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
    private fun capture(): ByteArray? = when (device.platform) {
        DevicePlatform.ANDROID -> AdbCommandRunner.outputBytes(device.serial, "screencap", "-p").getOrNull()
        DevicePlatform.IOS -> (driver as? DeviceSession)?.screenshot()
    }?.takeIf { it.size > 8 }

    /** What the run sees on the device, for the scenario review. */
    private fun observe() {
        if (device.platform != DevicePlatform.ANDROID) return
        val focus = AdbCommandRunner.run(device.serial, 10.seconds, "shell", "dumpsys", "window").getOrNull()
            ?.let { FOCUS.find(it)?.groupValues?.get(1) } ?: return
        val screen = state.deviceState
        screen.foregroundApp.value = focus.substringBefore('/')
        if ('/' in focus) {
            screen.currentScreen.value = focus
            screen.visited.value = screen.visited.value + focus
            screen.floats.value = emptyList()
        } else {
            screen.floats.value = listOf(focus)
        }
    }

    private fun adb(vararg args: String) {
        if (device.platform != DevicePlatform.ANDROID) throw StepFailure("This step needs an Android device.")
        AdbCommandRunner.run(device.serial, 30.seconds, *args).getOrElse { throw StepFailure(it.message.orEmpty()) }
    }

    companion object {
        private const val DEFAULT_WAIT_MS = 5_000L
        private const val POLL_MS = 500L
        private const val MAX_DIFFERENCE = 0.001
        private val EVENTS = Json { classDiscriminator = "type" }

        /** `mCurrentFocus=Window{… u0 <package>/<activity>}`, or a window title without an activity. */
        private val FOCUS = Regex("""mCurrentFocus=Window\{\S+ \S+ ([^}\s]+)}""")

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
