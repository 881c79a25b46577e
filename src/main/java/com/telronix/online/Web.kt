package com.telronix.online

import kotlinx.coroutines.future.await
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.net.URI
import java.net.URLEncoder
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.security.MessageDigest
import java.time.Duration

/** One answer of a web service: its status code and body. */
internal class Answer(val code: Int, val body: ByteArray) {
    val text: String get() = String(body)

    /** The body as a JSON object; an empty object when it is none (an HTML error page). */
    fun json(): JSONObject = runCatching { JSONObject(text) }.getOrElse { JSONObject() }
}

/**
 * The small HTTP client the online services share. A service that can't be reached at all throws
 * an IOException, which the callers tell apart from an answer they don't like.
 */
internal object Web {
    private const val AGENT = "TelroNix v1"
    private val client = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10))
        .followRedirects(HttpClient.Redirect.NORMAL).build()

    suspend fun call(url: String, method: String = "GET", json: JSONObject? = null, headers: Map<String, String> = emptyMap()): Answer {
        val request = HttpRequest.newBuilder(URI(url)).timeout(Duration.ofSeconds(20)).header("User-Agent", AGENT)
            .header("Accept", "application/json")
        headers.forEach { (k, v) -> request.header(k, v) }
        if (json != null) request.header("Content-Type", "application/json")
        request.method(method, json?.let { HttpRequest.BodyPublishers.ofString(it.toString()) } ?: HttpRequest.BodyPublishers.noBody())
        // sendAsync, so a cancelled lookup (a card scrolled away) stops waiting at once.
        val response = client.sendAsync(request.build(), HttpResponse.BodyHandlers.ofByteArray()).await()
        return Answer(response.statusCode(), response.body())
    }

    /** A service's base address: the system property [property] when set (a stand-in), else [real]. */
    fun base(property: String, real: String): String = System.getProperty(property)?.takeIf { it.isNotBlank() }?.trimEnd('/') ?: real

    /** `a=1&b=x%20y` of the pairs whose value is not null. */
    fun query(vararg pairs: Pair<String, Any?>): String = pairs.filter { it.second != null }
        .joinToString("&") { (k, v) -> "$k=" + URLEncoder.encode(v.toString(), Charsets.UTF_8) }
}

/** A file name for a cache entry of [key]. */
internal fun cacheName(key: String): String =
    MessageDigest.getInstance("SHA-1").digest(key.toByteArray()).joinToString("") { "%02x".format(it) }

/** Bytes the files under [dir] take. */
internal fun bytesUnder(dir: File): Long = dir.walk().filter { it.isFile }.sumOf { it.length() }

/** The objects of a JSON array; none for a missing one. */
internal fun JSONArray?.objects(): List<JSONObject> = if (this == null) emptyList() else (0 until length()).mapNotNull { optJSONObject(it) }

/** A text field, null when it is missing, JSON null or blank. */
internal fun JSONObject.text(key: String): String? = if (isNull(key)) null else optString(key).ifBlank { null }
