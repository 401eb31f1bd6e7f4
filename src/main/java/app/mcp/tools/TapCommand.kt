package app.mcp.tools

import ge.devtool.app.e2e.engine.E2eCommand

/**
 * `tap(<target>)`: when run, waits until the selector's element is on screen (or fails after the
 * run's timeout) and taps its centre, or taps the screen point.
 */
class TapCommand(val target: TapTarget, override val line: Int = 0) : E2eCommand {
    override val commandType: String get() = "tap"
}

/** What a tap aims at. */
sealed interface TapTarget

/** An element found by [selector], e.g. `tap("Log in")` or `tap(id("login").index(1))`. */
data class SelectorTarget(val selector: Selector) : TapTarget

/** A screen point, e.g. `tap(120, 480)`. */
data class PointTarget(val x: Int, val y: Int) : TapTarget
