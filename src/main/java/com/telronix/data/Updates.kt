package com.telronix.data

import com.telronix.platform.Logger
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration

/** One package of a release: where to fetch it, its size and its SHA-256 (hex), when the feed gives one. */
data class ReleaseAsset(val url: String, val size: Long, val sha256: String = "")

/**
 * One version offered by the update feed. [assets] are keyed by package tag, `<os>-<kind>`
 * ("linux-deb", "windows-msi"), so a build asks for its own package without knowing file names.
 * [test] marks a pre-release, offered only to those who opted in to test versions.
 */
data class Release(
    val version: String,
    val pageUrl: String,
    val notes: String = "",
    val assets: Map<String, ReleaseAsset> = emptyMap(),
    val test: Boolean = false,
)

/** What is new in [this] release: the bullet lines of its notes, at most eight. */
val Release.points: List<String>
    get() = notes.lines().map { it.trim() }
        .filter { it.startsWith("- ") || it.startsWith("* ") }
        .map { it.drop(2).trim() }.filter { it.isNotEmpty() }.take(8)

/** Where the update check stands. */
sealed interface UpdateState {
    /** Nothing newer to offer, or no check yet. */
    data object None : UpdateState

    /** [release] is newer than this build; [skipped] when the viewer chose to skip that version. */
    data class Available(val release: Release, val skipped: Boolean) : UpdateState

    /** The last check the viewer asked for failed; [message] says why. */
    data class Failed(val message: String) : UpdateState
}

/** The release an [UpdateState] offers, or null. */
val UpdateState.release: Release? get() = (this as? UpdateState.Available)?.release

/** Version strings as the feed and the builds write them: `1.28.4`, `1.29.0-beta.2`. */
object Versions {
    /**
     * Negative when [a] is older than [b]. Numeric parts compare as numbers, missing ones count
     * as 0, and a pre-release (`-beta.2`) comes before its release, its own parts compared in turn.
     */
    fun compare(a: String, b: String): Int {
        val (mainA, preA) = split(a)
        val (mainB, preB) = split(b)
        for (i in 0 until maxOf(mainA.size, mainB.size)) {
            val c = mainA.getOrElse(i) { 0 }.compareTo(mainB.getOrElse(i) { 0 })
            if (c != 0) return c
        }
        if (preA == null || preB == null) return (if (preA == null) 1 else 0) - (if (preB == null) 1 else 0)
        val partsA = preA.split('.')
        val partsB = preB.split('.')
        for (i in 0 until minOf(partsA.size, partsB.size)) {
            val x = partsA[i].toIntOrNull()
            val y = partsB[i].toIntOrNull()
            val c = if (x != null && y != null) x.compareTo(y) else partsA[i].compareTo(partsB[i])
            if (c != 0) return c
        }
        return partsA.size.compareTo(partsB.size)
    }

    private fun split(v: String): Pair<List<Int>, String?> {
        val plain = v.trim().removePrefix("v")
        val main = plain.substringBefore('-').split('.').map { it.toIntOrNull() ?: 0 }
        return main to plain.substringAfter('-', "").ifEmpty { null }
    }
}

/**
 * The update feed: one JSON document listing releases, newest or not, as
 * `{"releases":[{"version","page","notes","test","assets":{"linux-deb":{"url","size","sha256"}}}]}`.
 * Its address is the `telronix.updateFeed` system property, else the app site's.
 */
object UpdateFeed {
    const val DEFAULT_URL = "https://app-site.example/updates/desktop.json"

    val url: String get() = System.getProperty("telronix.updateFeed")?.takeIf { it.isNotBlank() } ?: DEFAULT_URL

    private val http: HttpClient by lazy {
        HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).followRedirects(HttpClient.Redirect.NORMAL).build()
    }

    /** Whether [release] carries a package for the desktop system [os] ("linux", "windows", "macos"). */
    fun hasDesktopPackage(release: Release, os: String): Boolean = release.assets.keys.any { it.startsWith("$os-") }

    /** Fetches and reads the feed; throws when it can't be had. */
    internal suspend fun fetch(userAgent: String): List<Release> = withContext(Dispatchers.IO) {
        val request = HttpRequest.newBuilder(URI(url)).timeout(Duration.ofSeconds(20))
            .header("User-Agent", userAgent).header("Accept", "application/json").GET().build()
        val response = http.send(request, HttpResponse.BodyHandlers.ofString())
        if (response.statusCode() != 200) throw java.io.IOException("HTTP ${response.statusCode()}")
        parse(response.body())
    }

    /** The releases in [text]; an entry without a version or page is left out. */
    internal fun parse(text: String): List<Release> =
        JSONObject(text).optJSONArray("releases")?.mapNotNull { entry ->
            val o = entry as? JSONObject ?: return@mapNotNull null
            val assets = o.optJSONObject("assets")
            Release(
                version = o.optString("version").ifBlank { return@mapNotNull null },
                pageUrl = o.optString("page").ifBlank { return@mapNotNull null },
                notes = o.optString("notes"),
                assets = assets?.keySet()?.associateWith { key ->
                    assets.getJSONObject(key).let { ReleaseAsset(it.getString("url"), it.optLong("size"), it.optString("sha256")) }
                }.orEmpty(),
                test = o.optBoolean("test"),
            )
        }.orEmpty()
}

/**
 * The app's update check: which release, if any, to offer this build ([state]). A build
 * [configure]s it with its version and which releases it can take; the [UpdateScheduler]
 * decides when to check.
 */
object Updates {
    private const val TAG = "Updates"

    private val _state = MutableStateFlow<UpdateState>(UpdateState.None)
    val state: StateFlow<UpdateState> = _state.asStateFlow()

    @Volatile private var currentVersion = ""
    @Volatile private var userAgent = "TelroNix"
    @Volatile private var testVersions: () -> Boolean = { false }
    @Volatile private var packageMatches: (Release) -> Boolean = { true }
    // The last feed read, so switching test versions or skipping re-decides without fetching.
    @Volatile private var known: List<Release> = emptyList()
    @Volatile private var skipped = ""

    /** True once a build has configured the check; without it nothing is offered. */
    val enabled: Boolean get() = currentVersion.isNotEmpty()

    fun configure(
        currentVersion: String,
        userAgent: String,
        testVersions: () -> Boolean,
        packageMatches: (Release) -> Boolean,
    ) {
        this.currentVersion = currentVersion
        this.userAgent = userAgent
        this.testVersions = testVersions
        this.packageMatches = packageMatches
    }

    /**
     * Reads the feed and publishes what to offer; returns that release or null. A failure is
     * published as [UpdateState.Failed] only when [shown] (the viewer asked); a background
     * check that fails leaves the last answer in place.
     */
    suspend fun refresh(skippedVersion: String, shown: Boolean): Release? {
        if (!enabled) return null
        skipped = skippedVersion
        val releases = try {
            UpdateFeed.fetch(userAgent)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Logger.w(TAG, "update check failed: ${e.message}")
            if (shown) _state.value = UpdateState.Failed(UpdateWords.checkFailed(e))
            return null
        }
        known = releases
        return decide()
    }

    /** The viewer switched test versions; the offer is re-decided from the last feed read. */
    fun testVersionsSwitched(on: Boolean, skippedVersion: String) {
        skipped = skippedVersion
        decide(on)
    }

    /** The viewer skipped [version]: it is still offered from Settings, but no longer pushed. */
    fun skipped(version: String) {
        skipped = version
        decide()
    }

    /** Clears a failed check once its message was shown. */
    fun dismiss() {
        if (_state.value is UpdateState.Failed) _state.value = UpdateState.None
    }

    private fun decide(test: Boolean = testVersions()): Release? {
        val best = choose(known, currentVersion, test, packageMatches)
        _state.value = best?.let { UpdateState.Available(it, skipped == it.version) } ?: UpdateState.None
        return best
    }

    /** The newest of [releases] newer than [current] that this build takes; test versions only when [test]. */
    internal fun choose(releases: List<Release>, current: String, test: Boolean, matches: (Release) -> Boolean): Release? =
        releases.filter { (test || !it.test) && Versions.compare(it.version, current) > 0 && matches(it) }
            .maxWithOrNull { a, b -> Versions.compare(a.version, b.version) }
}
