package app.mcp.tools

import java.io.File
import java.io.FileFilter
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonBuilder
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Adds a summary of slow waits and slow polling, read from test report
 * directories, to tool output.
 */
object SlowWaitReport {

    private val json = Json { configureJson() }

    /** Merges the slow-wait summary fields into [base] tool output. */
    fun mergeSourcesInto(base: JsonObject, reports: Collection<Source>): JsonObject {
        // Source is a data class, so distinct() drops only exact repeats of dir and unit; the same
        // dir tagged with two units is read twice.
        val dirs = reports.filter { it.dir != null }.distinct()
        val summary = buildSummary(dirs)
        // summary is empty only when buildSummary found nothing to report, and then base comes
        // back unchanged.
        if (summary.isEmpty()) return base
        // Insert the summary fields just before the first of the known
        // top-level fields, not at the end.
        val merged = linkedMapOf<String, JsonElement>()
        for ((key, value) in base) {
            // The none() check makes the summary go in once, before whichever known key comes
            // first.
            if (key in topLevelKeys && summary.keys.none(merged::containsKey)) merged.putAll(summary)
            merged[key] = value
        }
        // None of those fields present: add the summary at the end.
        if (summary.keys.none(merged::containsKey)) merged.putAll(summary)
        return JsonObject(merged)
    }

    /** A report directory and the unit name its entries are tagged with. */
    data class Source(val dir: String?, val unit: String? = null)

    private fun buildSummary(reports: List<Source>): Map<String, JsonElement> {
        val allWaits = mutableListOf<SlowWait>()
        val allPolls = mutableListOf<SlowPoll>()
        for (source in reports) {
            val dir = source.dir ?: continue
            val events = readEvents(dir)
            val waits = SlowWaitAnalyzer.waits(events)
            // Tag each entry with the unit it came from.
            allWaits += waits.map { it.copy(unit = source.unit) }
            // Polls are found from the same source's events and waits, so each unit's polls never
            // mix with another unit's waits.
            allPolls += SlowWaitAnalyzer.polls(events, waits).map { it.copy(unit = source.unit) }
        }
        /**
         * sortedWith is stable, so ties keep source order (sources from listSources are sorted by
         * name).
         */
        val waits = allWaits.sortedWith(SlowWaitOrder).take(10)
        val polls = allPolls.sortedWith(SlowPollOrder).take(10)
        /**
         * The summary line counts every wait and poll, not just the ten listed; null means nothing
         * slow, so no fields are added.
         */
        val line = SlowWaitAnalyzer.summarize(allWaits, allPolls) ?: return emptyMap()
        val out = linkedMapOf<String, JsonElement>()
        out["slow"] = JsonPrimitive(line)
        if (waits.isNotEmpty()) {
            out["slowWaits"] = JsonArray(waits.map { JsonPrimitive(SlowWaitAnalyzer.describe(it)) })
        }
        if (polls.isNotEmpty()) {
            out["slowPolling"] = JsonArray(polls.map { JsonPrimitive(SlowWaitAnalyzer.describe(it)) })
        }
        /**
         * The hint goes in whenever the summary line does, even with both lists empty.
         */
        out["slowWaitsHint"] = JsonPrimitive(SLOW_WAIT_HINT)
        return out
    }

    /** Slowest waits first. */
    private object SlowWaitOrder : Comparator<SlowWait> {
        override fun compare(a: SlowWait, b: SlowWait) = b.elapsed.compareTo(a.elapsed)
    }

    /** Slowest polls first. */
    private object SlowPollOrder : Comparator<SlowPoll> {
        override fun compare(a: SlowPoll, b: SlowPoll) = b.elapsed.compareTo(a.elapsed)
    }

    /** The run's own label, else one derived from its name and names. */
    fun resolveLabel(run: RunRecord): String =
        run.label ?: labelOrDefault(run.name, run.names)

    /** [label], else one formatted from [names]. */
    fun labelOrDefault(label: String?, names: List<String>): String =
        label ?: SerialFormatter.format(names)

    /**
     * Subdirectories of [dir] whose name yields a key, sorted by name, each
     * with its key mapped through [normalize].
     */
    fun listSources(dir: String?, normalize: (String) -> String?): List<Source> {
        // A null dir, a path that is not a directory, or an I/O error from listFiles all give an
        // empty list.
        val found = File(dir ?: return emptyList()).listFiles(FileFilter(::isSourceDir))?.sortedBy { it.name }
            ?: return emptyList()
        return found.map {
            val key = KeyNormalizer.normalize(it.name) ?: ""
            // When normalize returns null, the raw key is kept as the unit.
            Source(it.absolutePath, normalize(key) ?: key)
        }
    }

    /**
     * Reads the events.jsonl in [dir], or up to three levels below it; lines
     * that cannot be decoded are skipped, an unreadable file gives none.
     */
    fun readEvents(dir: String): List<ReportEvent> {
        val dirFile = File(dir).takeIf(File::isDirectory) ?: return emptyList()
        // A file directly in dir wins; otherwise the first match in top-down walk order, with dir
        // itself at depth 0.
        val eventsFile = dirFile.resolve("events.jsonl").takeIf(File::isFile)
            ?: dirFile.walkTopDown().maxDepth(3).firstOrNull { it.isFile && it.name == "events.jsonl" }
            ?: return emptyList()
        // Each line is decoded on its own, so one bad line skips only that event.
        return runCatching { eventsFile.readLines() }.getOrDefault(emptyList()).mapNotNull { line ->
            runCatching { json.decodeFromString<ReportEvent>(line) }.getOrNull()
        }
    }

    private val topLevelKeys = setOf("reportDir", "units", "slots", "output", "lastOutput")

    private fun JsonBuilder.configureJson() {
        // The "type" field picks the ReportEvent subtype; unknown fields are ignored instead of
        // failing the line.
        classDiscriminator = "type"
        ignoreUnknownKeys = true
    }

    private fun isSourceDir(path: File): Boolean =
        // Only directories whose name yields a key.
        path.isDirectory && KeyNormalizer.normalize(path.name) != null

    private const val SLOW_WAIT_HINT =
        "These waits cost time without moving the test on: quoted targets that never appeared, ones that " +
            "appeared only after their timeout (late match), and retry attempts that failed. Make each element " +
            "a plain step if it always appears, or make the app state predictable so it always or never appears; " +
            "keep an if (visible(\u2026)) with no timeout only for UI the test can't control. A late match needs " +
            "a wait for what comes before it, or a longer timeout. Polling lists waits that matched but slept " +
            "long between screen reads. Then re-run and compare."

}
