package app.mcp.tools

import kotlinx.serialization.Serializable

/**
 * A stored result of a past full run of a unit, scenario or chain ([ownerId]), kept in the
 * machine-local run history with the git commit and branch it ran on.
 */
@Serializable
data class RunResult(
    val ownerId: String,
    val status: RunStatus,
    val startedAt: Long,
    val durationMs: Long,
    val device: String? = null,
    /** A unit run's first error line. */
    val error: String? = null,
    /** The label of a scenario's or chain's failed step. */
    val failedStep: String? = null,
    val commit: String? = null,
    val branch: String? = null,
)
