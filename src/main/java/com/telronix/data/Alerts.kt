package com.telronix.data

import com.telronix.i18n.L
import dev.g000sha256.tdl.TdlClient
import dev.g000sha256.tdl.dto.SearchMessagesFilterVideo
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.util.concurrent.ConcurrentHashMap

/**
 * One native notice the background checks want posted: it opens [chatId] (the Chats list when
 * null), and offers [play] when there is something to play, from the chat [chatTitle].
 */
data class Alert(
    val title: String,
    val body: String?,
    val chatId: Long?,
    val play: MediaItem? = null,
    val chatTitle: String = "",
)

/**
 * What the background checks have already seen and announced, kept in `alerts.json` beside the
 * settings, so a restart neither repeats a notice nor announces old videos as new.
 */
internal class AlertMemory private constructor(dir: File) {
    private val doc = JsonDoc(File(dir, "alerts.json"))
    /** The newest video id seen in each favourite chat. */
    val seen = doc.obj("seen", emptyMap<String, Long>(), { JSONObject(it) }, { o -> o.keySet().associateWith { o.getLong(it) } })
    /** Episodes already announced, by [MediaItem.id]. */
    val episodes = doc.strings("episodes")
    /** Videos played with parts missing, waiting for them. */
    val pieces = doc.records("pieces", WaitingPieces::json, WaitingPieces::of)
    val storageAt = doc.long("storageAt", 0L)

    companion object {
        private val open = ConcurrentHashMap<String, AlertMemory>()
        fun of(settings: SettingsStore): AlertMemory = open.getOrPut(settings.dir.absolutePath) { AlertMemory(settings.dir) }
    }
}

/** A chat's newest videos, newest first. */
private suspend fun newestVideos(client: TdlClient, chatId: Long, query: String = "", limit: Int = 30): List<MediaItem> =
    client.searchChatMessages(chatId, null, query, null, 0, 0, limit, SearchMessagesFilterVideo())
        .valueOrNull?.messages?.mapNotNull(MediaMapper::fromMessage).orEmpty()

private suspend fun chatTitle(client: TdlClient, chatId: Long): String = client.getChat(chatId).valueOrNull?.title.orEmpty()

/** Whether the kids gate ([browse]; null lets all through) shows [chatId]. */
private fun shown(browse: Set<Long>?, chatId: Long) = browse == null || chatId in browse

/**
 * New videos in the favourite chats since the last look. The first look at a chat only notes
 * where it stands, so nothing old is announced.
 */
object NewVideoAlerts {
    private const val MAX_CHATS = 20

    suspend fun check(client: TdlClient, settings: SettingsStore, browse: Set<Long>?): Alert? {
        val memory = AlertMemory.of(settings)
        val found = mutableListOf<Pair<Long, List<MediaItem>>>()
        val seen = memory.seen.value.toMutableMap()
        for (chatId in settings.favorites.value.filter { shown(browse, it) }.take(MAX_CHATS)) {
            val videos = newestVideos(client, chatId)
            val last = seen[chatId.toString()]
            val newest = videos.maxOfOrNull { it.messageId } ?: continue
            if (last != null) videos.filter { it.messageId > last }.takeIf { it.isNotEmpty() }?.let { found += chatId to it }
            seen[chatId.toString()] = maxOf(newest, last ?: 0)
        }
        memory.seen.set(seen)
        val count = found.sumOf { it.second.size }
        return when {
            found.isEmpty() -> null
            found.size == 1 -> {
                val (chatId, videos) = found.single()
                val title = chatTitle(client, chatId)
                Alert(
                    L.alertNewVideosIn(title),
                    L.alertAndMore(videos.first().title, count - 1),
                    chatId, chatTitle = title,
                )
            }
            else -> Alert(L.alertNewVideos, L.alertNewVideosInChats(count, found.size), null)
        }
    }
}

/**
 * A new episode of a show the viewer watches: an episode posted in the same chat after the
 * viewer last watched that show, not watched itself and not announced before.
 */
object EpisodeAlerts {
    private const val MAX_CHATS = 10

    suspend fun check(client: TdlClient, settings: SettingsStore, watched: WatchedStore, browse: Set<Long>?): Alert? {
        val memory = AlertMemory.of(settings)
        val announced = memory.episodes.value.toSet()
        // Each show the viewer watched, by chat and title key, with when it was last watched.
        val shows = watched.history.value.groupBy { it.chatId }.filterKeys { shown(browse, it) }.entries.take(MAX_CHATS)
        for ((chatId, records) in shows) {
            val lastWatched = records.groupBy { MediaMapper.titleKey(it.title) }.mapValues { (_, r) -> r.maxOf { it.watchedAt } }
            val fresh = newestVideos(client, chatId).firstOrNull { item ->
                val named = SeriesShelf.episodeOf(item)
                val since = lastWatched[MediaMapper.titleKey(named.title)]
                named.episode != null && since != null && item.date * 1000L > since &&
                    !watched.isWatched(SettingsStore.progressKey(item.chatId, item.messageId)) && item.id !in announced
            } ?: continue
            memory.episodes.update { (listOf(fresh.id) + it).take(200) }
            val title = chatTitle(client, chatId).ifBlank { records.first().chatTitle }
            val named = SeriesShelf.episodeOf(fresh)
            return Alert(L.alertNewEpisode(named.title), listOfNotNull(named.code, title.ifBlank { null }).joinToString(" · "), chatId, fresh, title)
        }
        return null
    }
}

/** A video played in parts ("part 1 of 3") while some parts were not posted yet. */
internal data class WaitingPieces(
    val chatId: Long,
    val key: String,
    val title: String,
    val have: Set<Int>,
    val total: Int,
    val chatTitle: String,
    val at: Long,
) {
    fun json(): JSONObject = JSONObject().put("chat", chatId).put("key", key).put("title", title)
        .put("have", JSONArray(have.sorted())).put("total", total).put("chatTitle", chatTitle).put("at", at)

    companion object {
        fun of(o: JSONObject) = WaitingPieces(
            o.getLong("chat"), o.getString("key"), o.optString("title"),
            o.getJSONArray("have").map { (it as Number).toInt() }.toSet(), o.getInt("total"), o.optString("chatTitle"), o.optLong("at"),
        )
    }
}

/**
 * Missing parts of a video played in pieces: [notePlayed] remembers a video whose numbered
 * parts had gaps, and [check] announces it once every part is in its chat.
 */
object PieceAlerts {
    private val PART = Regex("""(?i)\b(?:part|pt|cd|disc)[\s._-]?(\d{1,2})(?:\s?(?:of|/)\s?(\d{1,2}))?\b""")
    /** Parts still missing after this long are no longer waited for. */
    private const val WAIT_MS = 30L * 24 * 3600_000

    /** The part number of [item] and the count its name gives, if any. */
    internal fun partOf(item: MediaItem): Pair<Int, Int?>? =
        PART.find(item.fileName.ifBlank { item.title })?.let { it.groupValues[1].toInt() to it.groupValues[2].toIntOrNull() }

    private fun keyOf(item: MediaItem) = MediaMapper.titleKey(MediaMapper.parse(item.fileName.ifBlank { item.title }.replace(PART, " ")).title)

    /** Notes the parts [all] that were just played together; a complete set clears any earlier note. */
    suspend fun notePlayed(settings: SettingsStore, all: List<MediaItem>, chatTitle: String) {
        val first = all.firstOrNull() ?: return
        val parts = all.mapNotNull(::partOf)
        if (parts.isEmpty()) return
        val have = parts.map { it.first }.toSet()
        val total = maxOf(parts.mapNotNull { it.second }.maxOrNull() ?: 0, have.max())
        val key = keyOf(first)
        val memory = AlertMemory.of(settings)
        memory.pieces.update { list ->
            val rest = list.filterNot { it.chatId == first.chatId && it.key == key }
            if (have.size >= total) rest
            else rest + WaitingPieces(first.chatId, key, MediaMapper.parse(first.fileName.ifBlank { first.title }.replace(PART, " ")).title,
                have, total, chatTitle, System.currentTimeMillis())
        }
    }

    /** One notice per noted video whose parts are now all posted; those are forgotten. */
    suspend fun check(client: TdlClient, settings: SettingsStore, browse: Set<Long>?, now: Long): List<Alert> {
        val memory = AlertMemory.of(settings)
        val waiting = memory.pieces.value.filter { now - it.at < WAIT_MS }
        val done = mutableListOf<WaitingPieces>()
        val alerts = waiting.filter { shown(browse, it.chatId) }.mapNotNull { w ->
            val byPart = parts(client, w.chatId, w.title, w.key)
            if (!(1..w.total).all { it in byPart }) return@mapNotNull null
            done += w
            Alert(L.alertAllParts(w.title), w.chatTitle.ifBlank { null }, w.chatId, byPart.getValue(1), w.chatTitle)
        }
        memory.pieces.update { list -> list.filter { now - it.at < WAIT_MS } - done.toSet() }
        return alerts
    }

    /**
     * The parts of [item]'s video that follow it in its chat, in order up to the first one missing;
     * empty for a video in one file.
     */
    suspend fun piecesAfter(item: MediaItem): List<MediaItem> {
        val part = partOf(item)?.first ?: return emptyList()
        val title = MediaMapper.parse(item.fileName.ifBlank { item.title }.replace(PART, " ")).title
        val byPart = parts(Td.awaitAuthorizedSession().client, item.chatId, title, keyOf(item))
        return generateSequence(part + 1) { it + 1 }.map { byPart[it] }.takeWhile { it != null }.filterNotNull().toList()
    }

    /** The numbered parts of the video [title] (grouped by [key]) in [chatId], by part number. */
    private suspend fun parts(client: TdlClient, chatId: Long, title: String, key: String): Map<Int, MediaItem> =
        newestVideos(client, chatId, title, 50).filter { keyOf(it) == key }.mapNotNull { item -> partOf(item)?.let { it.first to item } }.toMap()
}

/** The low-space warning: at most once a day while the downloads' drive is nearly full. */
object StorageAlerts {
    /** Nearly full: under 2 GB, or under 5 % of the drive. */
    const val LOW_BYTES = 2L * 1024 * 1024 * 1024
    private const val DAY_MS = 24 * 3600_000L

    fun isLow(disk: DiskInfo): Boolean =
        disk.totalBytes > 0 && (disk.freeBytes < LOW_BYTES || disk.freeBytes * 20 < disk.totalBytes)

    /** Title and body of the warning, or null: the notice is off, there is room, or it was given today. */
    suspend fun check(settings: SettingsStore, disk: DiskInfo, now: Long): Pair<String, String>? {
        if (!settings.noticeOnNow(Notice.LowStorage) || !isLow(disk)) return null
        val memory = AlertMemory.of(settings)
        val last = memory.storageAt.value
        if (last > 0 && now - last in 0 until DAY_MS) return null
        memory.storageAt.set(now)
        return L.settingsLowStorageAlert to L.alertLowStorage(L.formatter.size(disk.freeBytes))
    }
}
