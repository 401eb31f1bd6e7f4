package ge.devtool.app.model

import kotlinx.serialization.Serializable

/** One network mock rule (a canned answer for matching requests); several may share a name. */
@Serializable
data class NetworkMock(val id: String, val name: String)
