/*
 * Tests three rule helpers that need no device. RunStatistics turns a list of pass/fail records
 * into a verdict string. SlowWaitReport and SlowWaitAnalyzer read an events file and pick out slow
 * waits and slow polls. RunSplitter matches a preset's device targets against the devices on hand
 * and either returns the chosen targets or refuses.
 */
package app.mcp.tools

import ge.devtool.app.model.DevicePlatform
import kotlin.io.path.createTempDirectory
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertInstanceOf
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

/** The rules runs rest on: history verdicts, slow-wait reading and preset splits. */
class RunsRulesTest {
    /**
     * Builds one RunRecord per flag, with the run at index i stamped i * 1000. The label lambda
     * puts a t before a stamp, so a verdict naming the third run reads t2000.
     */
    private fun verdict(vararg passed: Boolean): String = RunStatistics.verdict(
        RunStatistics.summarize(passed.mapIndexed { i, p -> RunRecord(i * 1000L, 10, p, null, null, null, null) }),
    ) { "t$it" }

    @Test
    fun `verdicts tell passing, failing, new, broken, fixed and flaky apart`() {
        assertEquals("passing", verdict(true, true))
        assertEquals("failing", verdict(false, false))
        assertEquals("new failure", verdict(true, true, false))
        // For (true, true, false, false), the trailing failing streak starts at index 2, stamped
        // 2000, which gives the expected text.
        assertEquals("broken since t2000", verdict(true, true, false, false))
        assertEquals("fixed", verdict(false, true))
        assertEquals("flaky", verdict(true, false, true, false))
    }

    @Test
    fun `slow waits and slow polling are read from a report's events`() {
        val dir = createTempDirectory("report").toFile()
        dir.resolve("events.jsonl").writeText(
            """
            {"type":"wait","target":"\"Promo\"","timeoutMs":3000,"elapsedMs":3100,"matched":false}
            {"type":"wait","target":"\"Home\"","timeoutMs":5000,"elapsedMs":400,"matched":true}
            {"type":"wait","target":"\"Late\"","timeoutMs":1000,"elapsedMs":1500,"matched":true}
            {"type":"poll","target":"\"Home\"","sleptMs":2500}
            {"type":"poll","target":"\"Promo\"","sleptMs":2500}
            not json
            """.trimIndent(),
        )
        // The last line, not json, must be skipped by the reader, because the calls below go on to
        // use the events.
        val events = SlowWaitReport.readEvents(dir.path)
        val waits = SlowWaitAnalyzer.waits(events)
        // Promo ran past its 3000 ms timeout unmatched, and Late matched only after 1500 ms
        // against a 1000 ms timeout. Home matched in 400 ms, so it is not counted as slow.
        assertEquals(listOf("\"Promo\"", "\"Late\""), waits.map { it.target })
        val polls = SlowWaitAnalyzer.polls(events, waits)
        // The Promo poll is not reported, and Promo is among the slow waits passed in. Only Home's
        // 2500 ms poll remains.
        assertEquals(listOf(SlowPoll("\"Home\"", 2500)), polls)
        // 4.6s is Promo's 3100 ms plus Late's 1500 ms.
        assertEquals("2 slow wait(s) cost 4.6s; 1 wait(s) polled slowly.", SlowWaitAnalyzer.summarize(waits, polls))
        assertEquals("\"Late\" matched late after 1.5s (timeout 1.0s)", SlowWaitAnalyzer.describe(waits[1]))
        // With nothing slow, summarize returns null rather than a zero-count sentence.
        assertNull(SlowWaitAnalyzer.summarize(emptyList(), emptyList()))
    }

    @Test
    fun `a preset split picks named devices, then any N of a platform, or refuses`() {
        val a = DeviceTarget.ofSerial(DevicePlatform.ANDROID, "a")
        val b = DeviceTarget.ofSerial(DevicePlatform.ANDROID, "b")
        val preset = RunPreset("p", SplitMode.BALANCED, listOf(DeviceTarget.ofPlatform(DevicePlatform.ANDROID, 1), a), retries = 2, failFast = true)
        // The named device a is taken first, and the slot for any one Android device then takes b,
        // the only device left.
        val ready = assertInstanceOf(SplitResult.Ready::class.java, RunSplitter.split(preset, listOf(a, b)))
        assertEquals(listOf(a, b), ready.targets)
        // The preset's failFast = true comes back as continueOnFailure = false.
        assertEquals(false, ready.continueOnFailure)
        // With only a on hand, the named slot uses it and the any-one-Android slot has nothing
        // left, so the split is refused.
        assertInstanceOf(SplitResult.Refused::class.java, RunSplitter.split(preset, listOf(a)))
        // A preset naming a is refused when only b is on hand.
        assertInstanceOf(SplitResult.Refused::class.java, RunSplitter.split(preset.copy(devices = listOf(a)), listOf(b)))
    }
}
