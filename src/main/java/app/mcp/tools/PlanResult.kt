package app.mcp.tools

/**
 * A plan's outcome: a request ready to run with its notes, or a refusal
 * with its message.
 */
sealed interface PlanResult {
    data class Ready(val request: RunPlan, val notes: List<String>) : PlanResult
    data class Refused(val message: String) : PlanResult
}
