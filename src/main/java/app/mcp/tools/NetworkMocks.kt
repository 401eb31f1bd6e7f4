package app.mcp.tools

import ge.devtool.app.model.MockGroup
import ge.devtool.app.model.NetworkMock
import kotlinx.coroutines.flow.StateFlow

/** The project's network mock groups and rules (what list_network_mocks lists). */
class NetworkMocks(private val appState: AppState) {

    val groups: StateFlow<List<MockGroup>> get() = TODO("network mocks")

    val mocks: StateFlow<List<NetworkMock>> get() = TODO("network mocks")
}
