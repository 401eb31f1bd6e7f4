/*
 * Turns .ds source text into a tree in two passes. tokenize splits the text into tokens, keeping
 * line breaks as NEWLINE tokens and ending with one END token. A Reader then walks that list by
 * recursive descent into top-level steps, nested blocks and fun declarations. The Reader's parens
 * counter is the shared state that makes line breaks insignificant inside an argument list and
 * significant everywhere else, which is how one step per line is enforced. Syntax errors are
 * raised through fail, so their messages read "line N: ...".
 */
package ge.devtool.app.e2e.engine

/**
 * The syntax of .ds source: one step per line, each a call such as `tap("Log in")`, optionally
 * followed by blocks (`if (visible(id("x"))) { ... }`, `group { ... } orElse { ... }`), and
 * `fun name(p: Type) { ... }` declarations. `//` starts a comment. Reads source into [Program];
 * throws IllegalArgumentException ("line N: ...") on bad syntax.
 */
object DsSyntax {

    /** A token: its [kind], its [text] (a string's value unescaped), its [line] and source offsets. */
    data class Token(val kind: Kind, val text: String, val line: Int, val start: Int, val end: Int)

    /**
     * NEWLINE tokens mark step ends; END is always the last token, so looking one token past a
     * NAME never runs off the list.
     */
    enum class Kind { NAME, STRING, NUMBER, REF, PUNCT, NEWLINE, END }

    /** An expression: a literal, an `@reference`, a bare name, or a call (on a [Call.receiver] for `.index(1)`). */
    sealed interface Expr {
        /**
         * Character offsets into the source, end exclusive.
         */
        val start: Int
        val end: Int
    }

    data class Text(val value: String, override val start: Int, override val end: Int) : Expr
    data class Number(val value: Int, override val start: Int, override val end: Int) : Expr
    data class Ref(val value: String, override val start: Int, override val end: Int) : Expr
    data class Name(val value: String, override val start: Int, override val end: Int) : Expr
    /**
     * A call with a null receiver is a command or a selector such as id("x"); with a receiver it
     * is a chained modifier, so id("x").index(1) is Call(index, [1], receiver = Call(id, ["x"])).
     */
    data class Call(
        val name: String,
        val args: List<Arg>,
        val receiver: Expr?,
        override val start: Int,
        override val end: Int,
    ) : Expr

    /** A call argument, [name]d (`equals = "X"`) or positional. */
    data class Arg(val name: String?, val value: Expr)

    /** One step: a call at [line] with its blocks, spanning [start] until [end] in the source. */
    data class Step(val call: Call, val blocks: List<List<Step>>, val line: Int, val start: Int, val end: Int)

    /** A `fun` declaration from [start]; [bodyStart] until [bodyEnd] is the text between its braces. */
    data class FunDecl(
        val name: String,
        val start: Int,
        val params: List<Pair<String, String>>,
        val body: List<Step>,
        val line: Int,
        val bodyStart: Int,
        val bodyEnd: Int,
    )

    /** A whole source: its top-level [steps] and its [functions]. */
    data class Program(val steps: List<Step>, val functions: List<FunDecl>, val tokens: List<Token>)

    /**
     * Parsing runs to the end before returning, so any error aborts with no partial Program.
     */
    fun parse(source: String): Program = Reader(tokenize(source)).program()

    /** The tokens of [source]; throws IllegalArgumentException on an unclosed string or a stray character. */
    fun tokenize(source: String): List<Token> {
        val tokens = mutableListOf<Token>()
        var i = 0
        /**
         * line counts NEWLINE tokens, so each token records the line it starts on.
         */
        var line = 1
        while (i < source.length) {
            val c = source[i]
            val start = i
            when {
                // The newline is checked before isWhitespace, which would otherwise swallow it and
                // merge two lines into one step.
                c == '\n' -> { tokens += Token(Kind.NEWLINE, "\n", line, i, i + 1); line++; i++ }
                c.isWhitespace() -> i++
                source.startsWith("//", i) -> while (i < source.length && source[i] != '\n') i++
                c == '"' -> {
                    // Strings cannot span lines: reaching a line break or the end of the source
                    // before the closing quote fails.
                    val value = StringBuilder()
                    i++
                    while (true) {
                        if (i >= source.length || source[i] == '\n') fail(line, "the string is not closed")
                        val ch = source[i++]
                        if (ch == '"') break
                        // A backslash takes the next character literally, except n and t. A
                        // backslash that is the last character of the source is appended as is,
                        // and the next pass then fails as unclosed.
                        if (ch == '\\' && i < source.length) {
                            val escaped = source[i++]
                            value.append(when (escaped) { 'n' -> '\n'; 't' -> '\t'; else -> escaped })
                        } else value.append(ch)
                    }
                    // The token spans the quotes: start is the opening quote and i is just past
                    // the closing one.
                    tokens += Token(Kind.STRING, value.toString(), line, start, i)
                }
                // A reference takes letters, digits, '_', '.' and '-' after the '@', then drops
                // trailing dots.
                c == '@' -> {
                    i++
                    while (i < source.length && (source[i].isLetterOrDigit() || source[i] in "_.-")) i++
                    val text = source.substring(start, i).trimEnd('.')
                    // After trimming, "@" or "@..." leaves only the '@', which fails.
                    if (text.length < 2) fail(line, "'@' must be followed by a key, as in @username")
                    // i moves back over the trimmed dots, so "@user." gives REF "@user" followed
                    // by a '.' punctuation token.
                    i = start + text.length
                    tokens += Token(Kind.REF, text, line, start, i)
                }
                // A '-' starts a number only when a digit follows. Only digits are taken, so "1.5"
                // reads as NUMBER 1, '.', NUMBER 5, and "-3" keeps its sign in the text.
                c.isDigit() || (c == '-' && source.getOrNull(i + 1)?.isDigit() == true) -> {
                    i++
                    while (i < source.length && source[i].isDigit()) i++
                    tokens += Token(Kind.NUMBER, source.substring(start, i), line, start, i)
                }
                // Names start with a letter or '_' and run over letters, digits and '_'. Words
                // such as fun, orElse and true are ordinary NAME tokens.
                c.isLetter() || c == '_' -> {
                    while (i < source.length && (source[i].isLetterOrDigit() || source[i] == '_')) i++
                    tokens += Token(Kind.NAME, source.substring(start, i), line, start, i)
                }
                // These eight characters are the only punctuation; any other character fails in
                // the else branch.
                c in "(){},=.:" -> { tokens += Token(Kind.PUNCT, c.toString(), line, i, i + 1); i++ }
                else -> fail(line, "unexpected '$c'")
            }
        }
        /**
         * END carries the last line number, so an unclosed block is reported on the final line.
         */
        tokens += Token(Kind.END, "", line, source.length, source.length)
        return tokens
    }

    /**
     * Returns Nothing, so callers can use it after ?: and as a when branch.
     */
    internal fun fail(line: Int, message: String): Nothing = throw IllegalArgumentException("line $line: $message")

    /**
     * Recursive-descent reader over the token list. functions collects fun declarations in source
     * order as they are met, which can only happen at top level.
     */
    private class Reader(private val tokens: List<Token>) {
        private var pos = 0
        // Depth of open parentheses. While it is above zero, peek skips NEWLINE tokens so an
        // argument list may span lines.
        private var parens = 0
        private val functions = mutableListOf<FunDecl>()

        fun program(): Program {
            val steps = steps(topLevel = true)
            return Program(steps, functions, tokens)
        }

        // Skipping moves pos as a side effect, so even isPunct can advance past line breaks inside
        // parentheses.
        private fun peek(): Token {
            // Line breaks inside parentheses don't end a step.
            while (parens > 0 && tokens[pos].kind == Kind.NEWLINE) pos++
            return tokens[pos]
        }

        private fun next(): Token = peek().also { pos++ }

        private fun isPunct(text: String) = peek().let { it.kind == Kind.PUNCT && it.text == text }

        // Consumes one token and fails unless it is that punctuation; the message uses describe to
        // name what was found.
        private fun expect(text: String): Token {
            val token = next()
            if (token.kind != Kind.PUNCT || token.text != text) fail(token.line, "expected '$text' but found ${describe(token)}")
            return token
        }

        private fun describe(token: Token) = when (token.kind) {
            Kind.END -> "the end of the flow"
            Kind.NEWLINE -> "the line end"
            Kind.STRING -> "\"${token.text}\""
            else -> "'${token.text}'"
        }

        private fun skipLineEnds() {
            while (peek().kind == Kind.NEWLINE) pos++
        }

        /** Steps until the end (top level) or a closing brace (a block). */
        private fun steps(topLevel: Boolean): List<Step> {
            val steps = mutableListOf<Step>()
            // Each pass reads one step or declaration, then requires it to end its line.
            while (true) {
                skipLineEnds()
                val token = peek()
                // END inside a block means a '{' was never closed; at top level it ends the
                // program.
                if (token.kind == Kind.END) {
                    if (!topLevel) fail(token.line, "a '{' is not closed")
                    return steps
                }
                // The '}' is left unconsumed, for the caller's expect to take it and its end
                // offset.
                if (isPunct("}")) {
                    if (topLevel) fail(token.line, "unexpected '}'")
                    return steps
                }
                // A top-level fun goes into functions, not into the steps list.
                if (token.kind == Kind.NAME && token.text == "fun") {
                    if (!topLevel) fail(token.line, "a function is declared inside a block")
                    functions += function()
                } else steps += step()
                // After a step only a line break, the end or a closing '}' may follow. So `if
                // (visible(id("x"))) { tap("a") }` fits on one line, but `tap("a") tap("b")`
                // fails.
                val after = peek()
                if (after.kind != Kind.NEWLINE && after.kind != Kind.END && !isPunct("}")) {
                    fail(after.line, "one step per line: ${describe(after)} follows a step")
                }
            }
        }

        private fun step(): Step {
            val first = peek()
            // A string, or a '{' put on the line after its call, fails here. Reading the raw
            // tokens[pos + 1] stays in range because END follows every NAME; without a '(' the
            // step is a bare name with no arguments.
            if (first.kind != Kind.NAME) fail(first.line, "a step starts with a command name, not ${describe(first)}")
            val call = if (tokens[pos + 1].let { it.kind == Kind.PUNCT && it.text == "(" }) expression() as? Call
                ?: fail(first.line, "a step is a command call")
            else Call(next().text, emptyList(), null, first.start, first.end)
            // expression() also reads chains, so `tap("a").index(1)` parses and is rejected here.
            if (call.receiver != null) fail(first.line, "a step is a command call, not a selector")
            val blocks = mutableListOf<List<Step>>()
            var end = call.end
            // Blocks are read only while a '{' follows on the same line, because peek stops at
            // line breaks here; each block's '}' moves the step's end offset.
            while (isPunct("{")) {
                expect("{")
                blocks += steps(topLevel = false)
                end = expect("}").end
                // A second block follows `orElse` on the closing brace's line.
                if (peek().let { it.kind == Kind.NAME && it.text == "orElse" }) {
                    // orElse must be followed by '{', which the loop then reads as the next block;
                    // a '{' right after '}' without orElse also adds a block.
                    next()
                    if (!isPunct("{")) fail(peek().line, "orElse needs a '{' block")
                }
            }
            // line and start come from the command name; end is the last block's '}' or the call's
            // ')'.
            return Step(call, blocks, first.line, first.start, end)
        }

        private fun function(): FunDecl {
            // Destructures the fun token into its line and start; every error in this declaration
            // reports that line.
            val (_, _, line, start) = next()
            val name = next().takeIf { it.kind == Kind.NAME } ?: fail(line, "fun needs a name, as in fun login(user: String) { ... }")
            expect("(")
            // Inside the parameter list, line breaks are skipped as in a call.
            parens++
            val params = mutableListOf<Pair<String, String>>()
            while (!isPunct(")")) {
                val param = next().takeIf { it.kind == Kind.NAME } ?: fail(line, "a parameter is written name: Type")
                expect(":")
                val type = next().takeIf { it.kind == Kind.NAME } ?: fail(line, "parameter '${param.text}' needs a type")
                params += param.text to type.text
                // Parameters are separated by commas; a trailing comma before ')' is accepted.
                if (!isPunct(")")) expect(",")
            }
            // parens drops before the ')' is consumed. The loop's isPunct has already stepped over
            // any line breaks, so pos is on the ')'.
            parens--
            expect(")")
            // The '{' must be on the line of the ')', since line breaks count again from here.
            if (!isPunct("{")) fail(line, "fun ${name.text} needs a '{' body")
            val open = expect("{")
            val body = steps(topLevel = false)
            val close = expect("}")
            // bodyStart and bodyEnd are the offsets just inside the braces, so the body text
            // excludes them.
            return FunDecl(name.text, start, params, body, line, open.end, close.start)
        }

        private fun expression(): Expr {
            var expr = primary()
            // Each '.name(…)' wraps the expression read so far as its receiver: a("x").b(1).c(2)
            // nests c over b over a.
            while (isPunct(".")) {
                next()
                // call() then demands a '(' after the name, so a bare `.index` fails there.
                val method = next().takeIf { it.kind == Kind.NAME } ?: fail(peek().line, "a name must follow '.'")
                expr = call(method, expr)
            }
            return expr
        }

        private fun primary(): Expr {
            val token = next()
            return when (token.kind) {
                Kind.STRING -> Text(token.text, token.start, token.end)
                // toInt on a literal beyond Int range throws NumberFormatException, an
                // IllegalArgumentException without the line prefix.
                Kind.NUMBER -> Number(token.text.toInt(), token.start, token.end)
                Kind.REF -> Ref(token.text, token.start, token.end)
                // A name followed by '(' is a call; otherwise it stays a bare Name for the builder
                // to resolve.
                Kind.NAME -> if (isPunct("(")) call(token, null) else Name(token.text, token.start, token.end)
                else -> fail(token.line, "expected a value but found ${describe(token)}")
            }
        }

        private fun call(name: Token, receiver: Expr?): Call {
            expect("(")
            // Each nested call adds to parens, so line breaks are skipped until the outermost ')'
            // closes.
            parens++
            val args = mutableListOf<Arg>()
            while (!isPunct(")")) {
                // An argument is named when a NAME is followed directly by '='; the token after it
                // is read raw from the list.
                val named = peek().kind == Kind.NAME && tokens.getOrNull(pos + 1)?.let { it.kind == Kind.PUNCT && it.text == "=" } == true
                val argName = if (named) next().text.also { expect("=") } else null
                args += Arg(argName, expression())
                // Arguments are separated by commas; a trailing comma before ')' is accepted.
                if (!isPunct(")")) expect(",")
            }
            // As in function(), parens is decremented before expect consumes the ')'.
            parens--
            val close = expect(")")
            // A chained call's span starts at its receiver, so it covers the whole chain written
            // so far.
            return Call(name.text, args, receiver, receiver?.start ?: name.start, close.end)
        }
    }
}
