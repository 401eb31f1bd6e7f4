package ge.devtool.app.plugin.api

/** One step of a [ScenarioRequest]: a saved unit, or an inline flow kept in the scenario. */
sealed interface ScenarioStepRequest {
    data class Unit(val unitId: String) : ScenarioStepRequest
    data class Inline(val name: String, val source: String) : ScenarioStepRequest
}
