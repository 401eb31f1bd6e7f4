package app.mcp.tools

import kotlinx.serialization.Serializable

/** Where a run (unit, scenario, chain or suite) stands: waiting, going, or how it ended. */
@Serializable
enum class RunStatus { PENDING, RUNNING, PASSED, FAILED, STOPPED }
