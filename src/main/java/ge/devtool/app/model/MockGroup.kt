package ge.devtool.app.model

import kotlinx.serialization.Serializable

/** A named group of network mock rules that is switched on or off as a whole. */
@Serializable
data class MockGroup(val id: String, val name: String)
