package com.telronix.online

import com.telronix.data.EpisodeSteps
import com.telronix.data.MediaItem
import com.telronix.data.MediaMapper
import com.telronix.data.PosterPick
import com.telronix.data.VideoCorrections
import com.telronix.data.writeAtomically
import com.telronix.desktop.DesktopPaths
import com.telronix.i18n.L
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.io.File
import java.io.IOException

/** The viewer's online-metadata choices, and whether TMDB or OMDb refused the viewer's own key. */
data class MetaSettings(
    val enabled: Boolean = false,
    val skipTimes: Boolean = true,
    val ownKey: String = "",
    val omdbKey: String = "",
    val ownKeyRefused: Boolean = false,
    val omdbKeyRefused: Boolean = false,
) {
    internal fun json(): JSONObject = JSONObject().put("enabled", enabled).put("skipTimes", skipTimes)
        .put("ownKey", ownKey).put("omdbKey", omdbKey).put("ownKeyRefused", ownKeyRefused).put("omdbKeyRefused", omdbKeyRefused)

    internal companion object {
        fun of(o: JSONObject) = MetaSettings(
            o.optBoolean("enabled"), o.optBoolean("skipTimes", true), o.optString("ownKey"), o.optString("omdbKey"),
            o.optBoolean("ownKeyRefused"), o.optBoolean("omdbKeyRefused"),
        )
    }
}

/** Which TMDB key lookups use: none, the build's, the viewer's, or the viewer's that TMDB refused. */
enum class TmdbState { NoKey, AppKey, OwnKey, OwnKeyRefused }

/** The same for OMDb, which only adds IMDb ratings. */
enum class OmdbState { NoKey, AppKey, OwnKey, OwnKeyRefused }

/** What to look a work up by: the title as named (or corrected), its year when known, film or show. */
data class TitleQuery(val title: String, val year: Int? = null, val show: Boolean = false)

/** What is known online about a work; [year] is 0 when unknown. Picture addresses are whole URLs. */
data class MetaInfo(
    val title: String,
    val year: Int,
    val overview: String = "",
    val posterUrl: String? = null,
    val wideUrl: String? = null,
    val logoUrl: String? = null,
    /** TMDB's vote average out of 10, 0 when unrated. */
    val rating: Double = 0.0,
    val genres: List<String> = emptyList(),
    /** IMDb's rating ("7.9") from OMDb, when an OMDb key is set. */
    val imdbRating: String? = null,
)

/** A work's ids on IMDb ("tt0133093") and TMDB, for the subtitle search and skip times. */
data class VideoIds(val imdb: String? = null, val tmdb: Int? = null)

/** One TMDB search result offered in the poster picker. [poster] is its small poster's address. */
data class PosterChoice(
    val tmdbId: Int,
    val show: Boolean,
    val title: String,
    val originalTitle: String?,
    val year: Int,
    val overview: String,
    val posterPath: String?,
    val backdropPath: String?,
    /** The work's original language ("en"). */
    val metaLanguage: String?,
    val poster: String?,
) {
    val bestTitle: String get() = title.ifBlank { originalTitle.orEmpty() }

    /** What choosing this result stores as the file's correction. */
    val pick: PosterPick get() = PosterPick(tmdbId, show, bestTitle, year, posterPath, backdropPath?.let { PosterPick.Backdrop(show, it) })
}

/** A part of an episode the player offers to skip, in milliseconds from the start. */
data class SkipSegment(val kind: Kind, val startMs: Long, val endMs: Long) {
    enum class Kind { Intro, Recap, Outro }

    internal companion object {
        /** IntroDB's answer (`intro`/`recap`/`outro`, each `start_ms`..`end_ms` or null) as segments in time order. */
        fun of(o: JSONObject): List<SkipSegment> = Kind.entries.mapNotNull { kind ->
            val part = o.optJSONObject(kind.name.lowercase()) ?: return@mapNotNull null
            SkipSegment(kind, part.optLong("start_ms", -1), part.optLong("end_ms", -1))
        }.filter { it.startMs >= 0 && it.endMs > it.startMs }.sortedBy { it.startMs }
    }
}

/**
 * Online metadata: titles, posters, art, ids and episode names from TMDB (with IMDb ratings from
 * OMDb) and skip times from IntroDB. Answers and pictures are kept in [cacheDir] for a month, so a
 * title is fetched once; the settings measure and clear that cache. Nothing is looked up while
 * [MetaSettings.enabled] is off or no TMDB key is set.
 */
class OnlineMetadata(settingsFile: File, private val cacheDir: File) {
    /** What a file matched online: the work's details and ids, and whether it is a show. */
    class Match(val info: MetaInfo, val ids: VideoIds, val show: Boolean)

    val store = Stored(settingsFile, MetaSettings::of, MetaSettings::json)
    val settings: StateFlow<MetaSettings> get() = store.flow

    private val answers = File(cacheDir, "answers")
    private val images = File(cacheDir, "images")
    // Per file and correction; a lookup that failed on the network is not kept, so it runs again.
    private val matches = HashMap<String, Match?>()

    var enabled: Boolean
        get() = store.now.enabled
        set(on) = store.update { it.copy(enabled = on) }
    var skipTimes: Boolean
        get() = store.now.skipTimes
        set(on) = store.update { it.copy(skipTimes = on) }
    var ownKey: String
        get() = store.now.ownKey
        set(key) = rekey { it.copy(ownKey = key.trim(), ownKeyRefused = false) }
    var omdbKey: String
        get() = store.now.omdbKey
        set(key) = rekey { it.copy(omdbKey = key.trim(), omdbKeyRefused = false) }

    val buildHasKey: Boolean get() = buildTmdbKey != null
    val buildHasOmdbKey: Boolean get() = buildOmdbKey != null

    fun tmdbState(s: MetaSettings = store.now): TmdbState = when {
        s.ownKey.isNotBlank() -> if (s.ownKeyRefused) TmdbState.OwnKeyRefused else TmdbState.OwnKey
        buildHasKey -> TmdbState.AppKey
        else -> TmdbState.NoKey
    }

    fun omdbState(s: MetaSettings = store.now): OmdbState = when {
        s.omdbKey.isNotBlank() -> if (s.omdbKeyRefused) OmdbState.OwnKeyRefused else OmdbState.OwnKey
        buildHasOmdbKey -> OmdbState.AppKey
        else -> OmdbState.NoKey
    }

    // A new key may find what the old one could not.
    private fun rekey(change: (MetaSettings) -> MetaSettings) {
        store.update(change)
        synchronized(matches) { matches.clear() }
    }

    fun cacheBytes(): Long = bytesUnder(cacheDir)
    fun cacheSize(): Long = cacheBytes()
    fun imageBytes(): Long = bytesUnder(images)

    fun purge() {
        cacheDir.deleteRecursively()
        synchronized(matches) { matches.clear() }
    }

    /** Purges the cache; whether there was anything in it. */
    fun clearCache(): Boolean = (cacheBytes() > 0).also { purge() }

    /** The match already looked up for [item], without asking anyone. */
    fun peek(item: MediaItem, show: Boolean = isShow(item)): Match? = synchronized(matches) { matches[memo(item, show)] }

    /**
     * What [item] is online: the viewer's poster pick when there is one, else the best TMDB
     * result for its (corrected) title; null when nothing matches, the file is marked as wrongly
     * matched, or metadata is off. Throws an IOException when TMDB can't be reached.
     */
    suspend fun match(item: MediaItem, show: Boolean = isShow(item)): Match? {
        if (!store.now.enabled) return null
        val fix = VideoCorrections.state.value[item.id]
        if (fix?.wrongMatch == true) return null
        val memo = memo(item, show)
        synchronized(matches) { if (memo in matches) return matches[memo] }
        val found = fix?.pick?.let { details(it.tmdbId, it.show, it) } ?: run {
            val named = named(item)
            val query = TitleQuery(fix?.title ?: named.title, named.year, show)
            bestChoice(query, choices(query))?.let { details(it.tmdbId, it.show, null) }
        }
        synchronized(matches) { matches[memo] = found }
        return found
    }

    /** [item]'s ids; null when nothing matches or TMDB can't be reached (a search then goes on without). */
    suspend fun idsFor(item: MediaItem): VideoIds? = try {
        match(item)?.ids
    } catch (_: IOException) {
        null
    }

    /** The TMDB results for [query], in TMDB's order (most popular first). */
    suspend fun choices(query: TitleQuery): List<PosterChoice> {
        val o = tmdb("/search/${kind(query.show)}", "query" to query.title, "language" to L.tag) ?: return emptyList()
        return o.optJSONArray("results").objects().map { r ->
            PosterChoice(
                r.optInt("id"), query.show, r.text(if (query.show) "name" else "title").orEmpty(),
                r.text(if (query.show) "original_name" else "original_title"), yearOf(r, query.show), r.optString("overview"),
                r.text("poster_path"), r.text("backdrop_path"), r.text("original_language"), image("w185", r.text("poster_path")),
            )
        }
    }

    /** The name of episode [episode] of season [season] of the show [item] belongs to. */
    internal suspend fun episodeName(item: MediaItem, season: Int, episode: Int): String? {
        val show = match(item, show = true)?.ids?.tmdb ?: return null
        val o = tmdb("/tv/$show/season/$season", "language" to L.tag) ?: return null
        return o.optJSONArray("episodes").objects().firstOrNull { it.optInt("episode_number") == episode }?.text("name")
    }

    /** The intro, recap and credits of [item] that IntroDB knows; none while skip times are off. */
    suspend fun skipTimes(item: MediaItem): List<SkipSegment> {
        if (!store.now.skipTimes) return emptyList()
        val imdb = match(item)?.ids?.imdb ?: return emptyList()
        val named = named(item)
        val query = Web.query("imdb_id" to imdb, "season" to named.episode?.let { named.season ?: 1 }, "episode" to named.episode)
        return cached("introdb?$query", "$introBase/segments?$query")?.let { SkipSegment.of(it) }.orEmpty()
    }

    /** The picture at [url], from the cache or fetched into it; null when there is none. */
    suspend fun picture(url: String): ByteArray? = withContext(Dispatchers.IO) {
        val file = File(images, cacheName(url))
        if (file.isFile) return@withContext file.readBytes()
        val answer = Web.call(url)
        if (answer.code != 200) return@withContext null
        images.mkdirs()
        File(images, file.name + ".part").apply { writeBytes(answer.body) }.renameTo(file)
        answer.body
    }

    private suspend fun details(id: Int, show: Boolean, pick: PosterPick?): Match? {
        val o = tmdb("/${kind(show)}/$id", "append_to_response" to "external_ids,images",
            "include_image_language" to "${L.tag},en,null", "language" to L.tag) ?: return null
        val imdb = o.optJSONObject("external_ids")?.text("imdb_id") ?: o.text("imdb_id")
        // A logo in the interface's language first, else TMDB's first (English or textless).
        val logos = o.optJSONObject("images")?.optJSONArray("logos").objects()
        val logo = (logos.firstOrNull { it.optString("iso_639_1") == L.tag } ?: logos.firstOrNull())?.text("file_path")
        val info = MetaInfo(
            title = o.text(if (show) "name" else "title") ?: pick?.title.orEmpty(),
            year = yearOf(o, show),
            overview = o.optString("overview"),
            posterUrl = image("w342", pick?.posterPath ?: o.text("poster_path")),
            wideUrl = image("w1280", pick?.backdrop?.path ?: o.text("backdrop_path")),
            logoUrl = image("w500", logo),
            rating = o.optDouble("vote_average", 0.0),
            genres = o.optJSONArray("genres").objects().mapNotNull { it.text("name") },
            imdbRating = imdb?.let { runCatching { imdbRating(it) }.getOrNull() },
        )
        return Match(info, VideoIds(imdb, id), show)
    }

    private suspend fun imdbRating(imdb: String): String? {
        val s = store.now
        val own = s.omdbKey.takeIf { it.isNotBlank() && !s.omdbKeyRefused }
        val key = own ?: buildOmdbKey ?: return null
        val o = cached("omdb?$imdb", "$omdbBase/?" + Web.query("apikey" to key, "i" to imdb)) {
            if (own != null) store.update { it.copy(omdbKeyRefused = true) }
        }
        return o?.text("imdbRating")?.takeIf { it != "N/A" }
    }

    private suspend fun tmdb(path: String, vararg params: Pair<String, Any?>): JSONObject? {
        val s = store.now
        val own = s.ownKey.takeIf { it.isNotBlank() && !s.ownKeyRefused }
        val key = own ?: buildTmdbKey ?: return null
        val query = Web.query(*params)
        return cached("tmdb$path?$query", "$tmdbBase$path?" + Web.query("api_key" to key) + "&$query") {
            if (own != null) rekey { it.copy(ownKeyRefused = true) }
        } ?: if (own != null && store.now.ownKeyRefused) tmdb(path, *params) else null
    }

    /**
     * The JSON answer of [url], kept in the cache under [key] (which leaves the key out, so a new
     * key reuses what the old one fetched). Null when the service has nothing; [refused] runs when
     * it refuses the key. Other failures throw, so they are not kept.
     */
    private suspend fun cached(key: String, url: String, refused: () -> Unit = {}): JSONObject? {
        val file = File(answers, cacheName(key) + ".json")
        if (System.currentTimeMillis() - file.lastModified() < KEEP_MS) {
            runCatching { return JSONObject(withContext(Dispatchers.IO) { file.readText() }) }
        }
        val answer = Web.call(url)
        return when (answer.code) {
            200 -> answer.json().also { withContext(Dispatchers.IO) { writeAtomically(file, answer.text) } }
            401 -> null.also { refused() }
            404 -> null
            else -> throw IOException("${url.substringBefore('?')} answered ${answer.code}")
        }
    }

    private fun image(size: String, path: String?): String? = path?.let { "$imageBase/$size$it" }

    companion object {
        /** The app's metadata; its settings sit with the app's data and its cache in the cache folder. */
        val current: OnlineMetadata? by lazy {
            OnlineMetadata(File(DesktopPaths.dataDir, "metadata.json"), File(DesktopPaths.cacheDir, "metadata"))
        }

        // Keys this build carries; none is set in the source, a packager passes them in.
        private val buildTmdbKey: String? get() = System.getProperty("telronix.tmdb.key")?.ifBlank { null }
        private val buildOmdbKey: String? get() = System.getProperty("telronix.omdb.key")?.ifBlank { null }
        private const val KEEP_MS = 30L * 24 * 3600 * 1000

        private val tmdbBase get() = Web.base("telronix.tmdb.url", "https://api.themoviedb.org/3")
        private val imageBase get() = Web.base("telronix.tmdb.images", "https://image.tmdb.org/t/p")
        private val omdbBase get() = Web.base("telronix.omdb.url", "https://www.omdbapi.com")
        private val introBase get() = Web.base("telronix.introdb.url", "https://api.introdb.app")

        private fun kind(show: Boolean) = if (show) "tv" else "movie"
        /** What [item]'s file name (or, without one, its title) says. */
        internal fun named(item: MediaItem) = MediaMapper.parse(item.fileName.ifBlank { item.title })
        private fun isShow(item: MediaItem) = item.code != null
        private fun memo(item: MediaItem, show: Boolean) = "${item.id}:$show:${VideoCorrections.state.value[item.id]}"
        private fun yearOf(o: JSONObject, show: Boolean) =
            o.optString(if (show) "first_air_date" else "release_date").take(4).toIntOrNull() ?: 0

        /**
         * The result that is [query]'s work: its title or original title must read the same (case
         * and punctuation aside) and its year may be off by one at most (release dates differ by
         * country); the exact year wins, then TMDB's order. Null rather than a near miss.
         */
        fun bestChoice(query: TitleQuery, choices: List<PosterChoice>): PosterChoice? {
            val want = MediaMapper.titleKey(query.title)
            return choices.filter { c -> listOfNotNull(c.title, c.originalTitle).any { MediaMapper.titleKey(it) == want } }
                .filter { c -> query.year == null || c.year == 0 || kotlin.math.abs(c.year - query.year) <= 1 }
                .minByOrNull { c -> if (c.year == query.year) 0 else 1 }
        }
    }
}

/** Episode names from the metadata, for the player's episode line. */
object EpisodeNames {
    /** [found] with the playing episode's name after its code ("S01E02 · The Cage"), when it is known. */
    suspend fun named(found: EpisodeSteps, item: MediaItem, online: OnlineMetadata?): EpisodeSteps {
        val named = OnlineMetadata.named(item)
        val episode = named.episode ?: return found
        val name = online?.episodeName(item, named.season ?: 1, episode) ?: return found
        return found.copy(tag = listOfNotNull(found.tag ?: named.code, name).joinToString(" · "))
    }
}
