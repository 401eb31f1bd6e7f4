/*
 * Expands calls to project functions in a flow's source text into the called functions' bodies.
 * The definitions are gathered lazily, once per registry, from every file whose source has
 * functions, keyed by name, so a later duplicate name wins in toMap. inline parses the flow and
 * walks its steps, descending into the blocks of built-in commands. For each function call it
 * substitutes the argument text into the body, inlines that body recursively with the call chain
 * extended, and re-indents it to the call's position.
 */
package app.mcp.tools

import ge.devtool.app.e2e.engine.DsSyntax
import ge.devtool.app.e2e.engine.FlowCommandParser
import ge.devtool.app.e2e.engine.ds.DsFunctionException

/** The project's functions (from the functions units among [files]), for inlining calls into flows. */
class FunctionRegistry private constructor(private val files: List<FileEntry>) {

    /** A declared function and the unit source it stands in. */
    private class Definition(val decl: DsSyntax.FunDecl, val source: String)

    private val definitions: Map<String, Definition> by lazy {
        FlowSummary(unitsOf(files))
        files.filter { FlowUnits.hasFunctions(it.source) }.flatMap { file ->
            FlowUnits.program(file.source, file.path).functions.map { it.name to Definition(it, file.source) }
        }.toMap()
    }

    /**
     * [source] with every call of a project function replaced by that function's steps;
     * [context] names where the flow comes from in messages. Throws [DsFunctionException].
     */
    fun inlineFlow(source: String, context: String?): String = inline(source, emptyList(), context)

    private fun inline(source: String, calling: List<String>, where: String?): String {
        fun fail(line: Int, message: String): Nothing =
            throw DsFunctionException(listOfNotNull(where, "line $line: $message").joinToString(", "))
        val program = try {
            DsSyntax.parse(source)
        } catch (e: IllegalArgumentException) {
            throw DsFunctionException(listOfNotNull(where, e.message).joinToString(", "))
        }
        // A flow may not declare functions itself; only the first declaration is reported.
        program.functions.firstOrNull()?.let { fail(it.line, "a flow declares no functions; put '${it.name}' in a functions unit") }
        val edits = mutableListOf<Pair<DsSyntax.Step, String>>()
        fun visit(steps: List<DsSyntax.Step>) {
            for (step in steps) {
                val name = step.call.name
                if (name in FlowCommandParser.COMMANDS) {
                    step.blocks.forEach(::visit)
                    continue
                }
                val definition = definitions[name] ?: fail(step.line, "'$name' is neither a command nor a project function")
                val params = definition.decl.params.map { it.first }
                // calling holds the chain of functions being expanded, so a → b → a fails here
                // with the message "a → b → a".
                if (name in calling) fail(step.line, "function '$name' calls itself (${(calling + name).joinToString(" → ")})")
                if (step.call.args.size != params.size || step.blocks.isNotEmpty()) {
                    fail(step.line, "function '$name' takes ${params.size} argument${if (params.size == 1) "" else "s"} (${params.joinToString()})")
                }
                // A named argument matching the parameter wins; otherwise the argument at the same
                // position is used.
                val arguments = params.mapIndexed { i, param ->
                    val arg = step.call.args.firstOrNull { it.name == param } ?: step.call.args[i]
                    param to source.substring(arg.value.start, arg.value.end)
                }.toMap()
                val body = substitute(definition.source.substring(definition.decl.bodyStart, definition.decl.bodyEnd), arguments)
                // Takes the leading spaces and tabs of the call's line; on the first line
                // lastIndexOf gives -1, so the line starts at offset 0.
                val indent = source.substring(source.lastIndexOf('\n', step.start - 1) + 1, step.start).takeWhile { it == ' ' || it == '\t' }
                // The first body line keeps the indentation already before step.start; each later
                // line gets that indent after its newline.
                edits += step to inline(body.trimIndent().trim(), calling + name, "function '$name'").replace("\n", "\n$indent")
            }
        }
        visit(program.steps)
        // Applying edits from the last step backward keeps the start and end offsets of earlier
        // steps valid.
        return edits.sortedByDescending { it.first.start }
            .fold(source) { text, (step, body) -> text.replaceRange(step.start, step.end, body) }
    }

    /** [body] with each use of a parameter (a bare name) replaced by the argument's text. */
    private fun substitute(body: String, arguments: Map<String, String>): String {
        val tokens = DsSyntax.tokenize(body)
        // Skips names after "." (member access) and names followed by "(" or "=" (calls and named
        // arguments). The replacements run in reverse for the same offset reason as in inline.
        return tokens.withIndex().filter { (i, token) ->
            token.kind == DsSyntax.Kind.NAME && token.text in arguments &&
                tokens.getOrNull(i - 1)?.text != "." && tokens.getOrNull(i + 1)?.text.let { it != "(" && it != "=" }
        }.reversed().fold(body) { text, (_, token) -> text.replaceRange(token.start, token.end, arguments.getValue(token.text)) }
    }

    companion object {
        /** The registry over [files]' sources. */
        fun of(files: List<FileEntry>): FunctionRegistry = FunctionRegistry(files)

        /** Every function declared in the functions units among [files]. */
        fun unitsOf(files: List<FileEntry>): List<FunctionDecl> =
            files.filter { FlowUnits.hasFunctions(it.source) }.flatMap { FlowUnits.parseUnits(it.source, it.path) }
    }
}
