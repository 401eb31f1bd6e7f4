package app.mcp.tools

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** Whether a run is active; [FlagProvider] reads it for the tools that refuse during a run. */
class FlagStore {
    private val mutableFlag = MutableStateFlow(false)
    val flag: StateFlow<Boolean> = mutableFlag

    fun set(active: Boolean) {
        mutableFlag.value = active
    }

    companion object {
        val instance = FlagStore()
    }
}

/** The run flag as a supplier. */
fun runInProgressProvider(): () -> Boolean = FlagProvider.getFlagSupplier()
