package app.mcp.tools

import ge.devtool.app.e2e.engine.E2eFlowInput
import ge.devtool.app.e2e.engine.FlowCommandParser
import ge.devtool.app.e2e.engine.FlowLint
import kotlinx.serialization.json.JsonObject

/**
 * Lints a Flow before it is saved and builds the Verdict with its reply and audit notes.
 */
internal object FlowLintGate {

    /**
     * Counted on the trimmed reason, so a reason of 14 characters still blocks and one of exactly
     * 15 is accepted.
     */
    private const val ACCEPTED_REASON_MIN_CHARACTERS = 15

    /**
     * Extracts and trims the acceptWarnings parameter from a Flow tool call.
     */
    fun readAcceptWarnings(json: JsonObject): String? =
        JsonArgs.getString(json, "acceptWarnings")?.trim()?.takeIf { it.isNotEmpty() }

    /** The gate findings, split by what a human should do about each. */
    internal data class LintResult(
        /**
         * Warnings that block saving unless they are accepted with a reason.
         */
        val blocking: List<String>,
        /**
         * Warnings that never block saving; they are only reported as advice.
         */
        val advice: List<String>,
    ) {
        override fun toString(): String = "Lint(blocking=$blocking, advice=$advice)"

        /** Every finding line, blocking ones first, then advice. */
        val warnings: List<String> get() = blocking + advice
    }

    internal data class Verdict(val blockedReply: String?, val savedNote: String, val auditNote: String) {
        /** The saved reply [text] followed by [savedNote]. */
        fun applyTo(text: String): String = text + savedNote
    }

    /** Lints the parsed Flow against the given translations. */
    internal fun lint(source: String, translations: Map<String, List<String>>): LintResult {
        val steps = FlowCommandParser(emitSemanticLocatorDiagnostics = true)
            .parse(E2eFlowInput("mcp-lint", "mcp-lint", source))
        val (advice, blocking) = FlowLint.lint(steps, translations)
            .partition { it.code in AdviceRules.codes() } // Warnings with an advice code go to the first list.
        /**
         * Each finding becomes one "- " bullet line holding its JSON encoding, ready to join with
         * newlines.
         */
        return LintResult(blocking.map { "- ${JsonEncoder.encode(it)}" }, advice.map { "- ${JsonEncoder.encode(it)}" })
    }

    /**
     * The saved path returns `savedNote`; an accepted reason is also recorded in `auditNote`.
     * The blocked path returns `blockedReply`.
     * `advice` ships in both the saved note and the blocked reply, never in the audit note.
     */
    internal fun buildVerdict(result: LintResult, acceptWarnings: String?): Verdict {
        // Starts with a newline so it can be appended straight after other text; stays empty when
        // there is no advice.
        val adviceNote = if (result.advice.isEmpty()) "" else "\nTranslation literals (advice):\n${result.advice.joinToString("\n")}"
        // With no blocking warnings the Flow is saved even if acceptWarnings was given, and that
        // reason is not audited.
        if (result.blocking.isEmpty()) return Verdict(blockedReply = null, savedNote = adviceNote, auditNote = "")

        // For example, 1 gives "1 lint warning" and 3 gives "3 lint warnings".
        val count = "${result.blocking.size} lint warning${if (result.blocking.size == 1) "" else "s"}"
        val findings = result.blocking.joinToString("\n")
        if (acceptWarnings != null && acceptWarnings.length >= ACCEPTED_REASON_MIN_CHARACTERS) return Verdict(
            blockedReply = null,
            savedNote = "\nSaved with $count, accepted: \"$acceptWarnings\".\n$findings$adviceNote",
            auditNote = " acceptWarnings=\"$acceptWarnings\"",
        )
        return Verdict(auditNote = "", savedNote = "", blockedReply = buildBlockedMessage(count, findings, acceptWarnings, adviceNote))
    }

    private fun buildBlockedMessage(count: String, findings: String, acceptWarnings: String?, adviceNote: String): String {
        // The hint only appears when a reason was given; a missing reason gets just the generic
        // instruction below.
        val shortReason = if (acceptWarnings != null) "\nacceptWarnings \"$acceptWarnings\" is too short to count: " +
                "give a reason of at least $ACCEPTED_REASON_MIN_CHARACTERS characters."
        else ""
        return "Not saved: $count.\n$findings$adviceNote$shortReason" +
                "\nFix these, or call again with acceptWarnings: \"<why this is needed>\" to save as is."
    }
}
