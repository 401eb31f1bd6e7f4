package ge.devtool.app.libraries

import ge.devtool.app.storage.AppLogger
import ge.devtool.app.storage.Settings
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.future.await
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.Json
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration

/**
 * Looks up the latest published library versions at the URL in the setting [URL_SETTING]: its answer
 * is a JSON object with the four [LibraryVersions] keys. Any failure gives the [shipped] versions.
 */
object LibraryVersionLookup {
    /** The setting that holds the look-up URL. */
    const val URL_SETTING = "libraryVersionsUrl"

    /** The versions this program ships with, used when the look-up fails. */
    val shipped = LibraryVersions(
        androidInstrumentation = "1.0.2",
        androidInterceptor = "1.1.1",
        iosInstrumentation = "1.0.2",
        iosInterceptor = "1.1.1",
    )

    private val timeout: Duration = Duration.ofSeconds(3)
    private val dotted = Regex("""\d+(\.\d+)+""")
    private val json = Json { ignoreUnknownKeys = true }
    private val client by lazy {
        HttpClient.newBuilder().connectTimeout(timeout).followRedirects(HttpClient.Redirect.NORMAL).build()
    }

    /** The latest published versions, or [shipped] when no URL is set or the look-up fails; never throws. */
    suspend fun latest(): LibraryVersions {
        val url = runCatching { Settings.string(URL_SETTING) }.getOrNull()?.trim()?.takeIf { it.isNotEmpty() }
            ?: return shipped
        return try {
            withTimeoutOrNull(timeout.toMillis() * 2) { fetch(url) }
                ?: shipped.also { note("$url didn't answer in time; using the shipped versions") }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            note("look-up at $url failed ($e); using the shipped versions")
            shipped
        }
    }

    /** Logs a failed look-up; a log that can't be written doesn't fail the look-up. */
    private fun note(message: String) {
        runCatching { AppLogger.w(TAG, "Library versions: $message") }
    }

    private suspend fun fetch(url: String): LibraryVersions {
        val uri = URI.create(url)
        require(uri.scheme == "http" || uri.scheme == "https") { "not an http(s) URL" }
        val request = HttpRequest.newBuilder(uri).timeout(timeout).header("Accept", "application/json").GET().build()
        val response = client.sendAsync(request, HttpResponse.BodyHandlers.ofString()).await()
        check(response.statusCode() == 200) { "HTTP ${response.statusCode()}" }
        val versions = json.decodeFromString(LibraryVersions.serializer(), response.body())
        val all = listOf(versions.androidInstrumentation, versions.androidInterceptor, versions.iosInstrumentation, versions.iosInterceptor)
        require(all.all { dotted.matches(it) }) { "not dotted versions: $all" }
        return versions
    }

    private const val TAG = "LibraryVersions"
}
