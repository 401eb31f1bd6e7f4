package ge.devtool.app.model

import kotlinx.serialization.Serializable

/** An app under test: the package id a run opens on Android and the app id on iOS. */
@Serializable
data class AppProfile(
    val id: String,
    val name: String,
    val androidPackageId: String? = null,
    val iosAppId: String? = null,
)
