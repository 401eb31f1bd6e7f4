package ge.devtool.app.libraries

import kotlinx.serialization.Serializable

/** The published versions of the in-app libraries, dotted ("1.0.2"). */
@Serializable
data class LibraryVersions(
    val androidInstrumentation: String,
    val androidInterceptor: String,
    val iosInstrumentation: String,
    val iosInterceptor: String,
)
