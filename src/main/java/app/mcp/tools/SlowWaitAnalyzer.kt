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
    fun waits(events: List<ReportEvent>): List<SlowWait> = TODO("runs")

    /** The slow polling among [events], for the waits in [waits]. */
    fun polls(events: List<ReportEvent>, waits: List<SlowWait>): List<SlowPoll> = TODO("runs")

    /** One summary line over all of them, or null when nothing was slow. */
    fun summarize(waits: List<SlowWait>, polls: List<SlowPoll>): String? = TODO("runs")

    fun describe(wait: SlowWait): String = TODO("runs")

    fun describe(poll: SlowPoll): String = TODO("runs")
}
