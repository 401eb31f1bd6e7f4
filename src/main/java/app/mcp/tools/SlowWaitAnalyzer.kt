package app.mcp.tools

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One line of a run report's `events.jsonl`, told apart by its "type": a finished wait, or one
 * screen read while waiting.
 */
@Serializable
sealed class ReportEvent {
    /** A wait for [target] that took [elapsedMs]; [matched] false when it never appeared. */
    @Serializable
    @SerialName("wait")
    data class Wait(
        val target: String,
        val timeoutMs: Long,
        val elapsedMs: Long,
        val matched: Boolean,
        val line: Int? = null,
    ) : ReportEvent()

    /** One screen read while waiting for [target], [sleptMs] after the previous one. */
    @Serializable
    @SerialName("poll")
    data class Poll(val target: String, val sleptMs: Long, val line: Int? = null) : ReportEvent()
}

/** A wait that cost time without moving the test on: never matched, matched late, or a failed retry. */
data class SlowWait(
    val target: String,
    val elapsed: Long,
    val timeoutMs: Long,
    val matched: Boolean,
    /** The unit it came from, in a scenario or chain report. */
    val unit: String? = null,
)

/** A wait that matched but slept [elapsed] ms between screen reads. */
data class SlowPoll(val target: String, val elapsed: Long, val unit: String? = null)

/** Finds the slow waits and slow polling in a run's report events and describes them. */
object SlowWaitAnalyzer {
    /** A wait shorter than this costs too little to name. */
    private const val MIN_WAIT_MS = 1_000L

    /** A sleep between two screen reads longer than this is slow polling. */
    private const val SLOW_POLL_MS = 2_000L

    /** The waits that never matched or matched after their timeout, and took at least a second. */
    fun waits(events: List<ReportEvent>): List<SlowWait> = events.filterIsInstance<ReportEvent.Wait>()
        .filter { (!it.matched || it.elapsedMs > it.timeoutMs) && it.elapsedMs >= MIN_WAIT_MS }
        .map { SlowWait(it.target, it.elapsedMs, it.timeoutMs, it.matched) }

    /** The slow polling among [events], for the waits in [waits]: each other target's longest sleep. */
    fun polls(events: List<ReportEvent>, waits: List<SlowWait>): List<SlowPoll> {
        val slow = waits.map { it.target }.toSet()
        return events.filterIsInstance<ReportEvent.Poll>()
            .filter { it.target !in slow && it.sleptMs > SLOW_POLL_MS }
            .groupBy { it.target }
            .map { (target, polls) -> SlowPoll(target, polls.maxOf { it.sleptMs }) }
    }

    /** One summary line over all of them, or null when nothing was slow. */
    fun summarize(waits: List<SlowWait>, polls: List<SlowPoll>): String? {
        if (waits.isEmpty() && polls.isEmpty()) return null
        val parts = buildList {
            if (waits.isNotEmpty()) add("${waits.size} slow wait(s) cost ${seconds(waits.sumOf { it.elapsed })}")
            if (polls.isNotEmpty()) add("${polls.size} wait(s) polled slowly")
        }
        return parts.joinToString("; ") + "."
    }

    fun describe(wait: SlowWait): String {
        val what = if (wait.matched) "matched late after ${seconds(wait.elapsed)} (timeout ${seconds(wait.timeoutMs)})"
        else "never appeared (waited ${seconds(wait.elapsed)})"
        return "${wait.target} $what" + inUnit(wait.unit)
    }

    fun describe(poll: SlowPoll): String =
        "${poll.target} slept up to ${seconds(poll.elapsed)} between screen reads" + inUnit(poll.unit)

    private fun inUnit(unit: String?): String = unit?.let { " in $it" }.orEmpty()

    private fun seconds(ms: Long): String = "%.1fs".format(java.util.Locale.ROOT, ms / 1000.0)
}
