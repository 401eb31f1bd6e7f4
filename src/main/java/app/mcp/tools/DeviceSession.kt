package app.mcp.tools

import java.io.BufferedReader
import java.io.IOException
import java.util.Base64
import kotlin.math.roundToInt
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * An automation session on an iOS simulator or phone; also the [DeviceDriver] for that device.
 * It talks to the iOS automation runner, started on first use as `<devtool.ios> runner <udid>`
 * (`--physical` for a phone): one JSON request per line on the runner's input (`{"op": ...}`:
 * elements, screenshot, tap, type, swipe, key, launch, stop), one JSON answer per line on its
 * output, `{"error": "..."}` on failure. The runner lives as long as the session.
 */
class DeviceSession private constructor(
    val serial: String,
    val input: InteractiveInput,
    val physical: Boolean,
) : DeviceDriver {
    private var runner: Process? = null
    private var answers: BufferedReader? = null

    override fun find(selector: Selector): List<UiElement> = SelectorMatcher.match(nodes(), selector)

    /** Every element on the current screen; throws when the read fails. */
    fun elements(): List<UiElement> = nodes().map { it.element }

    /** The element's type as the agent should read it (e.g. "Button"). */
    fun describeElement(element: UiElement): String = element.className ?: "Other"

    /** PNG bytes of the screen, or null when the capture fails. */
    override fun screenshot(): ByteArray? =
        runCatching { Base64.getDecoder().decode(request("screenshot")["png"]!!.jsonPrimitive.content) }.getOrNull()?.takeIf(::isPng)

    override fun tap(x: Int, y: Int) {
        request("tap", "x" to JsonPrimitive(x), "y" to JsonPrimitive(y))
    }

    override fun inputText(text: String) {
        request("type", "text" to JsonPrimitive(text))
    }

    override fun swipe(x1: Int, y1: Int, x2: Int, y2: Int, durationMs: Int) {
        request("swipe", "x1" to JsonPrimitive(x1), "y1" to JsonPrimitive(y1), "x2" to JsonPrimitive(x2), "y2" to JsonPrimitive(y2), "durationMs" to JsonPrimitive(durationMs))
    }

    override fun pressKey(key: String) {
        request("key", "key" to JsonPrimitive(key))
    }

    override fun launchApp(appId: String) {
        request("launch", "app" to JsonPrimitive(appId))
    }

    override fun stopApp(appId: String) {
        request("stop", "app" to JsonPrimitive(appId))
    }

    override fun shell(command: String): String = throw UnsupportedOperationException("shell runs on Android devices only")

    /** The screen's elements with their parents; the first element's frame is the screen. */
    private fun nodes(): List<SelectorMatcher.Node> {
        val items = request("elements")["elements"]?.jsonArray ?: JsonArray(emptyList())
        val screen = items.firstOrNull()?.jsonObject?.let(::bounds)
        return items.map { item ->
            val e = item.jsonObject
            fun text(key: String) = e[key]?.jsonPrimitive?.contentOrNull
            fun flag(key: String, default: Boolean) = e[key]?.jsonPrimitive?.booleanOrNull ?: default
            val rect = e["rect"]?.jsonArray?.map { it.jsonPrimitive.doubleOrNull ?: 0.0 }.orEmpty() + List(4) { 0.0 }
            val element = UiElement(
                className = text("type")?.removePrefix("XCUIElementType"),
                text = text("text"),
                id = text("id")?.ifEmpty { null },
                hint = text("hint").orEmpty(),
                bounds = bounds(e),
                rect = UiElement.Rect(rect[0], rect[1], rect[2], rect[3]),
                enabled = flag("enabled", true),
                selected = flag("selected", false),
                focused = flag("focused", false),
                isOnScreen = SelectorMatcher.onScreen(bounds(e), screen),
            )
            SelectorMatcher.Node(element, e["parent"]?.jsonPrimitive?.intOrNull ?: -1)
        }
    }

    private fun bounds(e: JsonObject): List<Int>? {
        val r = e["rect"]?.jsonArray?.map { it.jsonPrimitive.doubleOrNull ?: 0.0 }?.takeIf { it.size == 4 } ?: return null
        return listOf(r[0], r[1], r[0] + r[2], r[1] + r[3]).map { it.roundToInt() }
    }

    /** Sends one request to the runner (started when it isn't running) and returns its answer; throws on a failure. */
    @Synchronized
    private fun request(op: String, vararg fields: Pair<String, JsonPrimitive>): JsonObject {
        val process = runner?.takeIf { it.isAlive } ?: start()
        val line = JsonObject(mapOf("op" to JsonPrimitive(op)) + fields).toString() + "\n"
        process.outputStream.write(line.toByteArray())
        process.outputStream.flush()
        val answer = answers!!.readLine() ?: throw IOException("the automation runner on $serial stopped")
        val json = Json.parseToJsonElement(answer).jsonObject
        json["error"]?.let { throw IOException(it.jsonPrimitive.content) }
        return json
    }

    private fun start(): Process {
        val tool = System.getProperty("devtool.ios")?.takeIf { it.isNotBlank() }
            ?: throw IOException("no iOS device tool: set the system property devtool.ios")
        val command = listOf(tool, "runner", serial) + if (physical) listOf("--physical") else emptyList()
        return ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.DISCARD).start().also {
            runner = it
            answers = it.inputStream.bufferedReader()
        }
    }

    companion object {
        /** A session on the simulator [serial]. */
        fun create(serial: String, input: InteractiveInput): DeviceSession = DeviceSession(serial, input, physical = false)

        /** A session on the physical iPhone [serial]. */
        fun createPhysicalIos(serial: String, input: InteractiveInput): DeviceSession = DeviceSession(serial, input, physical = true)
    }
}
