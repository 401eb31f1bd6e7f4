package ge.devtool.app.e2e.engine

import app.mcp.tools.IfCommand
import app.mcp.tools.SelectorTarget
import app.mcp.tools.TapCommand

/** The lint rules a flow's steps are checked against before it is saved. */
object FlowLint {
    /**
     * Warnings on [commands]; [translations] is the translation lint context the
     * "literal-translation" rule compares tapped literals against: each translation reference
     * (`@prefix.key`, the `@` optional) with its texts in the app's languages.
     */
    fun lint(commands: List<E2eCommand>, translations: Map<String, List<String>>): List<LintFinding> {
        val steps = FlowCommandParser.walk(commands)
        val notes = steps.filterIsInstance<LocatorDiagnostic>().map { LintFinding(it.code, it.line, it.message) }
        val literals = steps.mapNotNull { step ->
            val text = when (step) {
                is TapCommand -> (step.target as? SelectorTarget)?.selector?.text
                is IfCommand -> step.visible.text
                else -> null
            }?.takeUnless { it.startsWith("@") } ?: return@mapNotNull null
            val key = translations.entries.firstOrNull { (_, values) -> values.any { it.trim().equals(text.trim(), ignoreCase = true) } }?.key
                ?: return@mapNotNull null
            val reference = "@" + key.removePrefix("@")
            LintFinding(
                "literal-translation",
                step.line,
                "\"$text\" is the text of $reference; write $reference so the step follows the app's language.",
            )
        }
        val dialogs = steps.filterIsInstance<DismissInterruptingDialogsCommand>().lastOrNull()?.takeIf { it.enabled }?.let {
            LintFinding(
                "dialogs-left-on",
                it.line,
                "dismissInterruptingDialogs(true) is still on when the flow ends, so it closes dialogs in the steps after it; " +
                    "end the guarded steps with dismissInterruptingDialogs(false).",
            )
        }
        return (notes + literals + listOfNotNull(dialogs)).sortedBy { it.line }
    }
}
