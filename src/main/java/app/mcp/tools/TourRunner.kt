package app.mcp.tools

import ge.devtool.app.storage.AppHome
import ge.devtool.app.storage.AppLogger
import java.io.File
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * The design tour: visits every feature in the background and writes a bundle folder of
 * screenshots and element files, in `tours/` of the app's home folder.
 */
object TourRunner {
    /** Progress of the last tour; [bundle] is null until one starts. */
    data class State(
        val bundle: File? = null,
        val running: Boolean = false,
        val phase: String? = null,
        val stopReason: String? = null,
        val done: Int = 0,
        val total: Int = 0,
        val captured: Int = 0,
        val skipped: Int = 0,
    )

    private val mutableState = MutableStateFlow(State())

    val state: StateFlow<State> = mutableState

    private val scope = CoroutineScope(Dispatchers.Default + SupervisorJob())

    /** Starts a tour of [only] (all when empty) in [themes], showing the names in [use]: an error text, or null once begun. */
    fun start(themes: List<String>, only: Set<String>, reason: String, use: Map<String, String>): String? {
        if (state.value.running) return "A tour is running already: follow it with ui_tour_status."
        val places = Destinations.current() ?: return "No project is open: the tour needs one. Open a project first."
        val all = ToolFeatures.features()
        val unknown = only - all.flatMap { listOf(it.id, it.area) }.toSet()
        if (unknown.isNotEmpty()) return "No feature or area ${unknown.joinToString()}: see ui_features."
        val chosenThemes = themes.map { name ->
            ThemeChoice.entries.find { it != ThemeChoice.UNSET && it.name.equals(name, ignoreCase = true) }
                ?: return "themes take dark, light, glass and glass_dark, not $name."
        }.ifEmpty { listOf(WindowSettings.theme) }
        val ids = places.items().map { it.id }
        // Each kind shows the named one, or the project's first.
        val shown = listOf("unit", "scenario", "chain").associateWith { kind ->
            use[kind]?.let { name -> "$kind:$name".takeIf { it in ids } ?: return "No $kind $name: see ui_destinations." }
                ?: ids.firstOrNull { it.startsWith("$kind:") }
        }
        val features = all.filter { only.isEmpty() || it.id in only || it.area in only }
        val bundle = AppHome.file("tours/" + LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss")))
        bundle.mkdirs()
        mutableState.value = State(bundle, running = true, total = features.size * chosenThemes.size)
        scope.launch {
            runCatching { tour(bundle, features, chosenThemes, shown) }.onFailure { error ->
                AppLogger.w("TourRunner", "The tour failed", error)
                mutableState.update { it.copy(stopReason = error.message ?: error.toString()) }
            }
            mutableState.update { it.copy(running = false, phase = null) }
        }
        AppLogger.i("TourRunner", "Tour started ($reason) into $bundle")
        return null
    }

    private suspend fun tour(bundle: File, features: List<ToolFeatures.Feature>, themes: List<ThemeChoice>, shown: Map<String, String?>) {
        val themeBefore = WindowSettings.theme
        val placeBefore = EdtRunner.onEdt { UiTreeSource.snapshot().firstOrNull { it.id.orEmpty().startsWith("nav.") && it.selected }?.id?.removePrefix("nav.") }
        val captured = mutableListOf<JsonElement>()
        val skipped = mutableListOf<JsonElement>()
        try {
            for (theme in themes) {
                WindowSettings.setTheme(theme)
                val folder = File(bundle, theme.name.lowercase()).apply { mkdirs() }
                for (feature in features) {
                    if (!ActionSession.isActive()) {
                        mutableState.update { it.copy(stopReason = "The user stopped the session.") }
                        return
                    }
                    mutableState.update { it.copy(phase = "${theme.name.lowercase()}: ${feature.id}") }
                    val entry = visit(folder, feature, shown)
                    if (entry["reason"] != null) skipped += JsonObject(entry + ("theme" to JsonPrimitive(theme.name.lowercase())))
                    else captured += JsonObject(entry + ("theme" to JsonPrimitive(theme.name.lowercase())))
                    mutableState.update { it.copy(done = it.done + 1, captured = captured.size, skipped = skipped.size) }
                }
            }
        } finally {
            WindowSettings.setTheme(themeBefore)
            EdtRunner.onEdt { Destinations.current()?.navigate(placeBefore ?: "home") }
            val manifest = buildJsonObject {
                put("features", JsonArray(captured))
                put("skipped", JsonArray(skipped))
                put("notInTour", JsonArray(ToolFeatures.notInTour.map(::JsonPrimitive)))
            }
            File(bundle, "manifest.json").writeText(json.encodeToString(JsonObject.serializer(), manifest))
            val tokens = buildJsonObject {
                put("colours", JsonObject(DesignTokens.colours().mapValues { (_, c) -> JsonObject(c.mapValues { JsonPrimitive(it.value) }) }))
                put("sizes", JsonObject(DesignTokens.sizes().mapValues { JsonPrimitive(it.value) }))
            }
            File(bundle, "tokens.json").writeText(json.encodeToString(JsonObject.serializer(), tokens))
        }
    }

    /** Goes to [feature] as a person would and writes its screenshots and elements: the manifest entry, with a reason when skipped. */
    private suspend fun visit(folder: File, feature: ToolFeatures.Feature, shown: Map<String, String?>): Map<String, JsonElement> {
        val entry = mapOf("id" to JsonPrimitive(feature.id), "title" to JsonPrimitive(feature.title))
        fun skip(reason: String) = entry + ("reason" to JsonPrimitive(reason))
        feature.needs.firstOrNull { shown[it] == null }?.let { return skip("The project has no $it.") }
        for (step in feature.steps) {
            val place = step.removePrefix("nav.").let { shown[it] ?: it }
            EdtRunner.onEdt { Destinations.current().let { if (it == null) "No project is open." else it.navigate(place) } }
                ?.let { return skip(it) }
        }
        delay(300)
        val elements = EdtRunner.onEdt {
            UiTreeSource.find(feature.landmark) ?: return@onEdt null
            UiTreeFormatter.format(UiTreeSource.roots(), interactiveOnly = false)
        } ?: return skip("Its landmark ${feature.landmark} didn't show.")
        val files = (1..2).map { scale ->
            val png = ScreenshotCapturer.capture(scale = scale) as? ScreenshotCapturer.Result.Success
                ?: return skip("The window couldn't be captured.")
            File(folder, "${feature.id}@${scale}x.png").apply { writeBytes(png.png.bytes) }
        }
        val elementFile = File(folder, "${feature.id}.elements.txt").apply { writeText(elements) }
        val bundle = folder.parentFile
        return entry + mapOf(
            "screenshots" to JsonArray(files.map { JsonPrimitive(it.relativeTo(bundle).path) }),
            "elements" to JsonPrimitive(elementFile.relativeTo(bundle).path),
        )
    }

    private val json = Json { prettyPrint = true }
}
