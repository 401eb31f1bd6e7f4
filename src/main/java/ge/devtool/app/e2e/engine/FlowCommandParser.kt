/*
 * Builds commands from a DsSyntax tree. parse hands the top-level steps to a Builder. Its step
 * method turns each built-in call into its command class, and callOf expands each call of a
 * declared function by building that function's body again, with the call's arguments bound to the
 * parameter names. Values reads argument expressions: it resolves bare names through the current
 * binding map, then checks the kind each command expects. The Builder's calling stack is shared
 * across this recursion and catches functions that call themselves, directly or through others.
 */
package ge.devtool.app.e2e.engine

import app.mcp.tools.CallCommand
import app.mcp.tools.EnvCommand
import app.mcp.tools.ForEachCommand
import app.mcp.tools.GroupCommand
import app.mcp.tools.IfCommand
import app.mcp.tools.PointTarget
import app.mcp.tools.Selector
import app.mcp.tools.SelectorTarget
import app.mcp.tools.TapCommand
import ge.devtool.app.e2e.engine.DsSyntax.Call
import ge.devtool.app.e2e.engine.DsSyntax.Expr
import ge.devtool.app.e2e.engine.DsSyntax.Step

/**
 * Reads .ds source (one step per line) into commands. [acceptAssertions] lets assertion steps
 * through, [emitSemanticLocatorDiagnostics] adds the lint's locator notes, [lenient] reads past
 * steps it does not know.
 */
class FlowCommandParser(
    private val acceptAssertions: Boolean = true,
    private val emitSemanticLocatorDiagnostics: Boolean = false,
    private val lenient: Boolean = false,
) {
    /** The flow's steps; throws IllegalArgumentException with a readable message on bad source. */
    fun parse(flow: E2eFlowInput): List<E2eCommand> {
        // Functions are keyed by name, so when two declarations share a name, calls use the later
        // one.
        val program = DsSyntax.parse(flow.source)
        val commands = Builder(program.functions.associateBy { it.name }, emptyMap()).steps(program.steps, emptyMap())
        // Locator notes are appended after all the commands, not placed next to their taps; each
        // keeps its tap's line.
        if (!emitSemanticLocatorDiagnostics) return commands
        return commands + locatorNotes(commands)
    }

    /**
     * The steps inside the flow's declarations, as two halves that the caller scans both of: a
     * [CallCommand] per declared function carrying its body (each parameter standing for a
     * placeholder value), and the steps outside any declaration.
     */
    fun parseDeclarations(flow: E2eFlowInput): Pair<List<E2eCommand>, List<E2eCommand>> {
        val program = DsSyntax.parse(flow.source)
        val builder = Builder(program.functions.associateBy { it.name }, emptyMap())
        // Each declaration is built with parameter values from placeholder, so its body is checked
        // even when nothing calls it.
        return builder.declarations(program.functions) to builder.steps(program.steps, emptyMap())
    }

    /** The static check's view: functions from other units are known by [external] name and parameter count. */
    internal fun declarationsOf(program: DsSyntax.Program, external: Map<String, Int>): List<E2eCommand> =
        Builder(program.functions.associateBy { it.name }, external).declarations(program.functions)

    /**
     * walk descends into call bodies, and each call expands its function body anew, so a point tap
     * in a function called twice yields two notes.
     */
    private fun locatorNotes(commands: List<E2eCommand>): List<E2eCommand> = walk(commands)
        .filter { it is TapCommand && it.target is PointTarget }
        .map {
            LocatorDiagnostic(
                "point-tap",
                "tap at a screen point: it hits another element on another screen size; tap a text or id(…) instead.",
                it.line,
            )
        }

    /**
     * external maps names of functions declared elsewhere to their parameter counts; their bodies
     * are never built here.
     */
    private inner class Builder(
        private val functions: Map<String, DsSyntax.FunDecl>,
        private val external: Map<String, Int>,
    ) {
        /**
         * Names of the functions whose bodies are being built, outermost first.
         */
        private val calling = ArrayDeque<String>()

        fun declarations(decls: List<DsSyntax.FunDecl>): List<E2eCommand> = decls.map { fn ->
            CallCommand(fn.name, inFunction(fn, fn.params.associate { (name, type) -> name to placeholder(name, type, fn) }), fn.line)
        }

        private fun placeholder(name: String, type: String, fn: DsSyntax.FunDecl): Expr = when (type) {
            "Int" -> DsSyntax.Number(0, fn.bodyStart, fn.bodyStart)
            "Boolean" -> DsSyntax.Name("true", fn.bodyStart, fn.bodyStart)
            // A reference reads wherever a text does, and also where use/waitForValue want one.
            else -> DsSyntax.Ref("@profile.$name", fn.bodyStart, fn.bodyStart)
        }

        /**
         * Entering a function already on the stack fails. For a calling b calling a, the error
         * comes when a is entered the second time and reports a's fun line.
         */
        private fun inFunction(fn: DsSyntax.FunDecl, bound: Map<String, Expr>): List<E2eCommand> {
            if (fn.name in calling) DsSyntax.fail(fn.line, "function '${fn.name}' calls itself")
            calling.addLast(fn.name)
            // The name is popped once its body is built, so calling one function twice in sequence
            // is allowed.
            return steps(fn.body, bound).also { calling.removeLast() }
        }

        fun steps(steps: List<Step>, env: Map<String, Expr>): List<E2eCommand> = steps.mapNotNull { step(it, env) }

        private fun step(step: Step, env: Map<String, Expr>): E2eCommand? {
            val call = step.call
            val line = step.line
            val args = call.args
            // arg(i) accepts only a positional argument at i; a named or missing one fails with
            // the wording from COMMANDS.
            fun arg(i: Int) = args.getOrNull(i)?.takeIf { it.name == null }?.value
                ?: DsSyntax.fail(line, "${call.name} needs ${COMMANDS[call.name]}")
            // Requires exactly count arguments, none of them named.
            fun exactly(count: Int) {
                if (args.size != count || args.any { it.name != null }) DsSyntax.fail(line, "${call.name} takes ${COMMANDS[call.name]}")
            }
            fun block(i: Int) = steps(step.blocks.getOrNull(i) ?: DsSyntax.fail(line, "${call.name} needs a { } block"), env)
            // Block limits for built-ins: group takes up to two (the orElse block), if and forEach
            // take one, the rest none. Names outside COMMANDS are left to callOf.
            if (call.name in COMMANDS && step.blocks.size > (if (call.name == "group") 2 else if (call.name in BLOCK_COMMANDS) 1 else 0)) {
                DsSyntax.fail(line, "${call.name} takes no further block")
            }
            // Assertions are rejected at build time when the parser is made with acceptAssertions
            // false.
            if (call.name in ASSERTIONS && !acceptAssertions) DsSyntax.fail(line, "assertions are not accepted here")
            val values = Values(env, line)
            // Built-in names are matched before declared functions, so a fun named like a
            // built-in, such as tap, is never called.
            return when (call.name) {
                "tap" -> TapCommand(
                    if (args.size == 2) PointTarget(values.number(arg(0)), values.number(arg(1)))
                    else { exactly(1); SelectorTarget(values.selector(arg(0))) },
                    line,
                )
                "if" -> {
                    exactly(1)
                    // The condition must be the call visible(<selector>) with one argument and no
                    // receiver; it is taken from arg(0) without resolving names.
                    val condition = arg(0) as? Call
                    if (condition?.name != "visible" || condition.receiver != null || condition.args.size != 1) {
                        DsSyntax.fail(line, "if takes a condition visible(<selector>)")
                    }
                    IfCommand(values.selector(condition.args[0].value), block(0), line)
                }
                "forEach" -> {
                    // Every item must be positional; each is then read as text, so a selector call
                    // given as an item fails.
                    if (args.isEmpty() || args.any { it.name != null }) DsSyntax.fail(line, "forEach takes ${COMMANDS["forEach"]}")
                    val items = args.map { it.value }
                    val body = step.blocks.firstOrNull() ?: DsSyntax.fail(line, "forEach needs a { } block")
                    // The body is built once per item, with `it` bound to that item and shadowing
                    // any outer it. forEach("a", "b") { tap(it) } yields texts [a, b] and bodies
                    // [[tap a], [tap b]].
                    ForEachCommand(items.map { values.text(it) }, items.map { steps(body, env + ("it" to values.resolve(it))) }, line)
                }
                "group" -> {
                    // More than one argument fails through exactly(1); a label, when given, must
                    // be positional.
                    if (args.size > 1) exactly(1)
                    // The first block is required; the orElse block is optional and defaults to an
                    // empty list.
                    GroupCommand(block(0), if (step.blocks.size > 1) block(1) else emptyList(), args.firstOrNull()?.let { values.text(arg(0)) }, line)
                }
                "env" -> {
                    // Every argument must be named, as in env(KEY = "v"); for a repeated key the
                    // last value wins.
                    if (args.isEmpty() || args.any { it.name == null }) DsSyntax.fail(line, "env takes ${COMMANDS["env"]}")
                    EnvCommand(args.associate { it.name!! to values.text(it.value) }, line)
                }
                "assertScreenshot" -> { exactly(1); AssertScreenshotCommand(values.text(arg(0)), line) }
                "shell" -> { exactly(1); ShellCommand(values.text(arg(0)), line) }
                "pushFile" -> { exactly(2); PushFileCommand(values.text(arg(0)), values.text(arg(1)), line) }
                "addMedia" -> { exactly(1); AddMediaCommand(values.text(arg(0)), line) }
                "installApp" -> { exactly(1); InstallAppCommand(values.text(arg(0)), line) }
                "openLink" -> { exactly(1); OpenLinkCommand(values.text(arg(0)), line) }
                "dismissInterruptingDialogs" -> { exactly(1); DismissInterruptingDialogsCommand(values.boolean(arg(0)), line) }
                "setLanguage" -> if (args.size == 1) SetLanguageCommand(null, values.text(arg(0)), line)
                else { exactly(2); SetLanguageCommand(values.text(arg(0)), values.text(arg(1)), line) }
                "use" -> {
                    exactly(1)
                    // The argument must resolve to a Ref with the @profile. prefix and one segment
                    // after it: @profile.staging gives staging, while @staging or @profile.a.b
                    // fail.
                    val profile = (values.resolve(arg(0)) as? DsSyntax.Ref)?.value?.removePrefix("@profile.")
                    if (profile == null || profile.startsWith("@") || profile.isEmpty() || '.' in profile) DsSyntax.fail(line, "use takes ${COMMANDS["use"]}")
                    UseProfileCommand(profile, line)
                }
                "waitForValue" -> {
                    // The first argument must be a positional Ref, as in waitForValue(@status,
                    // equals = "done"); the key keeps its '@'.
                    val key = values.resolve(arg(0)) as? DsSyntax.Ref
                    val expected = args.singleOrNull { it.name == "equals" }
                    // Exactly two arguments are allowed: the key and a single argument named
                    // equals.
                    if (key == null || expected == null || args.size != 2) DsSyntax.fail(line, "waitForValue takes ${COMMANDS["waitForValue"]}")
                    WaitForValueCommand(key.value, values.text(expected.value), line)
                }
                else -> callOf(step, env, values)
            }
        }

        private fun callOf(step: Step, env: Map<String, Expr>, values: Values): E2eCommand? {
            val call = step.call
            val fn = functions[call.name]
            // Declarations in this source are looked up before external names.
            val count = fn?.params?.size ?: external[call.name]
            if (count == null) {
                // In lenient mode, an unknown name becomes a call whose body is the steps of its
                // blocks; its arguments are dropped.
                if (lenient) return CallCommand(call.name, step.blocks.flatMap { steps(it, env) }, step.line)
                DsSyntax.fail(step.line, "unknown command '${call.name}'")
            }
            // The argument count must equal the parameter count, and a function call takes no
            // blocks.
            if (call.args.size != count || step.blocks.isNotEmpty()) {
                DsSyntax.fail(step.line, "function '${call.name}' takes $count argument${if (count == 1) "" else "s"}")
            }
            // A function from another unit gets an empty body here.
            if (fn == null) return CallCommand(call.name, emptyList(), step.line)
            // Each parameter takes the argument named after it, or else the argument at its own
            // position.
            val bound = fn.params.mapIndexed { i, (name, _) ->
                val arg = call.args.firstOrNull { it.name == name } ?: call.args[i]
                // Arguments are resolved in the caller's bindings, so a parameter passed on
                // carries the caller's value.
                name to values.resolve(arg.value)
            }.toMap()
            // The body sees only these parameter bindings, so caller names such as it are not
            // visible inside.
            return CallCommand(call.name, inFunction(fn, bound), step.line)
        }
    }

    /** Reads argument values, resolving bare names (function parameters, `it`) through [env]. */
    private inner class Values(private val env: Map<String, Expr>, private val line: Int) {
        /**
         * A bound name becomes its value. Unbound true and false stay names. In lenient mode any
         * other name becomes a text of itself; otherwise it fails. Other expressions are returned
         * unchanged.
         */
        fun resolve(expr: Expr): Expr = when (expr) {
            is DsSyntax.Name -> env[expr.value] ?: if (expr.value == "true" || expr.value == "false") expr
            else if (lenient) DsSyntax.Text(expr.value, expr.start, expr.end)
            else DsSyntax.fail(line, "unknown name '${expr.value}' (text goes in quotes)")
            else -> expr
        }

        /**
         * Text, Ref and Number all read as text: a Ref keeps its '@' for the runner, and 12
         * becomes "12". Booleans and calls fail.
         */
        fun text(expr: Expr): String = when (val value = resolve(expr)) {
            is DsSyntax.Text -> value.value
            is DsSyntax.Ref -> value.value
            is DsSyntax.Number -> value.value.toString()
            else -> DsSyntax.fail(line, "expected a text in quotes")
        }

        fun number(expr: Expr): Int = (resolve(expr) as? DsSyntax.Number)?.value ?: DsSyntax.fail(line, "expected a whole number")

        /**
         * Only a Name spelled exactly true or false passes; "true" in quotes is a Text and fails.
         */
        fun boolean(expr: Expr): Boolean = (resolve(expr) as? DsSyntax.Name)?.value?.toBooleanStrictOrNull()
            ?: DsSyntax.fail(line, "expected true or false")

        /**
         * A text or Ref becomes a text selector. A call without a receiver is a base selector. A
         * chained call applies its modifier to its receiver's selector, so
         * id("x").index(1).below(text("T")) builds id, then index 1, then below. A repeated
         * modifier keeps the last value.
         */
        fun selector(expr: Expr): Selector = when (val value = resolve(expr)) {
            is DsSyntax.Text, is DsSyntax.Ref -> Selector(text = text(value))
            is Call -> if (value.receiver == null) baseSelector(value) else modified(selector(value.receiver), value)
            else -> DsSyntax.fail(line, "expected a selector: a text, id(\"…\"), description(\"…\") or textRegex(\"…\")")
        }

        /**
         * Exactly one positional argument, or the call fails.
         */
        private fun single(call: Call): Expr = call.args.singleOrNull()?.takeIf { it.name == null }?.value
            ?: DsSyntax.fail(line, "${call.name} takes one argument")

        /**
         * A textRegex pattern is compiled here, so a bad pattern fails with the first line of the
         * regex error.
         */
        private fun baseSelector(call: Call): Selector = when (call.name) {
            "text" -> Selector(text = text(single(call)))
            "id" -> Selector(id = text(single(call)))
            "description" -> Selector(description = text(single(call)))
            "textRegex" -> Selector(textRegex = text(single(call)).also { pattern ->
                runCatching { Regex(pattern) }.onFailure { DsSyntax.fail(line, "textRegex: ${it.message?.lineSequence()?.first()}") }
            })
            else -> DsSyntax.fail(line, "'${call.name}' is not a selector; use a text, id(…), description(…) or textRegex(…)")
        }

        private fun modified(base: Selector, call: Call): Selector {
            // index must be a whole number of 0 or more.
            if (call.name == "index") return base.copy(index = number(single(call)).also {
                if (it < 0) DsSyntax.fail(line, "index counts from 0")
            })
            // The anchor is read before the modifier name is checked, so an unknown modifier with
            // a non-selector argument fails on that argument first.
            val anchor = selector(single(call))
            return when (call.name) {
                "childOf" -> base.copy(childOf = anchor)
                "below" -> base.copy(below = anchor)
                "above" -> base.copy(above = anchor)
                "leftOf" -> base.copy(leftOf = anchor)
                "rightOf" -> base.copy(rightOf = anchor)
                "containsChild" -> base.copy(containsChild = anchor)
                "siblingOf" -> base.copy(siblingOf = anchor)
                else -> DsSyntax.fail(line, "unknown selector modifier '.${call.name}'")
            }
        }
    }

    /**
     * COMMANDS is both the set of built-in names that the block check and the when use, and the
     * argument wording for error messages. walk lists each command before the commands nested in
     * it.
     */
    companion object {
        /** Every built-in command, with the arguments it takes (for messages). */
        val COMMANDS: Map<String, String> = mapOf(
            "tap" to "a selector, or x, y",
            "if" to "visible(<selector>) and a { } block",
            "forEach" to "one or more items and a { } block that names the item `it`",
            "group" to "an optional label, a { } block and optionally orElse { }",
            "env" to "KEY = \"value\" pairs",
            "assertScreenshot" to "a picture name",
            "shell" to "a command",
            "pushFile" to "a project file and a device path",
            "addMedia" to "a project file",
            "installApp" to "an app file",
            "openLink" to "a URL",
            "dismissInterruptingDialogs" to "true or false",
            "setLanguage" to "an optional app and a language code",
            "use" to "@profile.<name>",
            "waitForValue" to "@key, equals = \"value\"",
        )

        /**
         * Commands allowed a first block; group is also allowed a second.
         */
        private val BLOCK_COMMANDS = setOf("if", "forEach", "group")
        /**
         * Steps that a parser made with acceptAssertions false rejects.
         */
        private val ASSERTIONS = setOf("assertScreenshot")

        /** [commands] and every command nested in their blocks and calls, depth first. */
        fun walk(commands: List<E2eCommand>): List<E2eCommand> = commands.flatMap { command ->
            listOf(command) + walk(
                when (command) {
                    is IfCommand -> command.body()
                    is ForEachCommand -> command.body()
                    is CallCommand -> command.body()
                    is GroupCommand -> command.primaryCommands() + command.secondaryCommands()
                    else -> emptyList()
                },
            )
        }
    }
}
