package ge.devtool.app.e2e.engine

// The .ds steps besides tap, if, forEach, group, env and calls (those live in app.mcp.tools).
// Text arguments are kept as written: an `@key`, `@profile.<p>.key` or `@prefix.key` reference
// stays a reference, for the runner to resolve when the step runs.

/** `assertScreenshot("name")`: when run, compares the screen with the unit's saved picture [name] (or saves it when the run updates screenshots); fails on a difference. */
data class AssertScreenshotCommand(val name: String, override val line: Int = 0) : E2eCommand {
    override val commandType: String get() = "assertScreenshot"
}

/** `shell("cmd")`: when run, runs [command] in a shell on the device and fails on a non-zero exit. */
data class ShellCommand(val command: String, override val line: Int = 0) : E2eCommand {
    override val commandType: String get() = "shell"
}

/** `pushFile("local", "device path")`: when run, copies the project-relative file [source] to [target] on the device. */
data class PushFileCommand(val source: String, val target: String, override val line: Int = 0) : E2eCommand {
    override val commandType: String get() = "pushFile"
}

/** `addMedia("file")`: when run, adds the project-relative picture or video [path] to the device's gallery. */
data class AddMediaCommand(val path: String, override val line: Int = 0) : E2eCommand {
    override val commandType: String get() = "addMedia"
}

/** `installApp("file")`: when run, installs the app package at the project-relative [path] on the device. */
data class InstallAppCommand(val path: String, override val line: Int = 0) : E2eCommand {
    override val commandType: String get() = "installApp"
}

/** `openLink("url")`: when run, opens [url] (a web or deep link) on the device. */
data class OpenLinkCommand(val url: String, override val line: Int = 0) : E2eCommand {
    override val commandType: String get() = "openLink"
}

/**
 * `dismissInterruptingDialogs(true|false)`: when run, turns on or off the closing of system and
 * app dialogs that cover the element a later step looks for; it stays as set until changed.
 */
data class DismissInterruptingDialogsCommand(val enabled: Boolean, override val line: Int = 0) : E2eCommand {
    override val commandType: String get() = "dismissInterruptingDialogs"
}

/**
 * `setLanguage("app", "de")` or `setLanguage("de")`: when run, switches translation [app] (its
 * prefix, id or name as written; null: every app) to [language]; `@prefix.key` references
 * after it resolve in that language.
 */
data class SetLanguageCommand(val app: String?, val language: String, override val line: Int = 0) : E2eCommand {
    override val commandType: String get() = "setLanguage"
}

/** `use(@profile.<profile>)`: when run, makes param profile [profile] the one later `@key` references read. */
data class UseProfileCommand(val profile: String, override val line: Int = 0) : E2eCommand {
    override val commandType: String get() = "use"
}

/**
 * `waitForValue(@key, equals = "X")`: when run, reads request key [reference] again until its
 * value is [equals], failing after the run's timeout.
 */
data class WaitForValueCommand(val reference: String, val equals: String, override val line: Int = 0) : E2eCommand {
    override val commandType: String get() = "waitForValue"
}

/**
 * A locator note the parser adds for the lint when asked ([FlowCommandParser] with
 * emitSemanticLocatorDiagnostics): a step that finds its target by position, not by meaning.
 * It never runs.
 */
data class LocatorDiagnostic(val code: String, val message: String, override val line: Int) : E2eCommand {
    override val commandType: String get() = "diagnostic"
}
