package app.mcp.tools

import ge.devtool.app.model.MockGroup
import ge.devtool.app.model.NetworkMock
import java.io.File
import kotlinx.coroutines.flow.StateFlow
import kotlinx.serialization.Serializable

/** The project's network mock groups and rules (what list_network_mocks lists), kept in `network-mocks.json`. */
class NetworkMocks(private val appState: AppState) {

    private val file = JsonFileState(Mocks.serializer(), Mocks()) { File(appState.requireProjectDir(), "network-mocks.json") }

    val groups: StateFlow<List<MockGroup>> = file.view { it.groups }

    val mocks: StateFlow<List<NetworkMock>> = file.view { it.mocks }
}

/** The content of `network-mocks.json`. */
@Serializable
private data class Mocks(val groups: List<MockGroup> = emptyList(), val mocks: List<NetworkMock> = emptyList())
