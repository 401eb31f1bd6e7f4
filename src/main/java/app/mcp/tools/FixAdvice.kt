package app.mcp.tools

/**
 * Builds the reply lines for forward fixes.
 */
internal object FixAdvice {
    /**
     * The reply for moving the runs' forward to device port [port]. [previousPort] is
     * the forward's old device port, shown in the reply text.
     */
    fun moveForwardFix(previousPort: Int?, port: Int, moved: Boolean): ForwardFix =
        if (moved) {
            ForwardFix(
                "Fix: moved the runs' forward from device port $previousPort to $port.",
                "forward $previousPort -> $port",
            )
        } else {
            // No action line, since nothing changed.
            ForwardFix("Fix: couldn't re-point the forward to device port $port.")
        }

    /**
     * The reply for a forward-shaped fix outcome. [state] is the outcome of setting the forward
     * again; [port] is its host port and [assigned] its device port; [moved] says whether the
     * forward was moved to [assigned]. The action line is only set when something changed.
     */
    fun fixForKind(state: ForwardState, moved: Boolean, port: Int, assigned: Int?): ForwardFix {
        // An unknown assigned port shows as "?" in the tcp spec.
        val to = assigned ?: "?"
        val spec = "tcp:$port -> tcp:$to"
        // Order matters: ATTACHING outranks a move, the moved RECREATED case must precede plain
        // RECREATED, and a move is reported before ALREADY_SET or NO_CONNECTION. Any other state
        // falls to the failure line.
        return when {
            state == ForwardState.ATTACHING ->
                ForwardFix("Fix: a run is attaching to the app right now; try again in a moment.")
            state == ForwardState.RECREATED && moved ->
                ForwardFix(
                    "Fix: re-created the runs' forward and moved it to device port $assigned ($spec).",
                    "forward re-created, moved to $spec",
                )
            state == ForwardState.RECREATED ->
                ForwardFix("Fix: re-created the runs' forward ($spec).", "forward re-created $spec")
            moved ->
                ForwardFix(
                    "Fix: moved the runs' forward to device port $assigned ($spec).",
                    "forward moved to $spec",
                )
            state == ForwardState.ALREADY_SET -> ForwardFix("Fix: the forward is already set.")
            state == ForwardState.NO_CONNECTION ->
                ForwardFix("Fix: no run connection to re-point; the next run sets up the forward.")
            else -> ForwardFix("Fix: couldn't set the runs' forward again (adb forward failed).")
        }
    }
}
