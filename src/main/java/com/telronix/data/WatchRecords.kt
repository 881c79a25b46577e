package com.telronix.data

import org.json.JSONObject
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

/**
 * One video the app keeps a line about: where it was left off (Continue watching), where a
 * download of it lives ([localPath]; null while the file is still in the engine's cache), or that
 * it sits in the watch cache. [key] is [SettingsStore.progressKey].
 */
data class ResumeRecord(
    val chatId: Long,
    val messageId: Long,
    val fileId: Int,
    val title: String,
    val chatTitle: String = "",
    val fileName: String? = null,
    val sizeBytes: Long = 0,
    val durationMs: Long = 0,
    val positionMs: Long = 0,
    val updatedAt: Long = System.currentTimeMillis(),
    val localPath: String? = null,
    val thumbnailFileId: Int = 0,
) {
    val key: String get() = SettingsStore.progressKey(chatId, messageId)

    val point: WatchPoint get() = WatchPoint(positionMs, durationMs, updatedAt)

    /** The video as the screens and the player take it. */
    fun toMediaItem() = MediaItem(
        chatId, messageId, fileId, title, fileName = fileName.orEmpty(), sizeBytes = sizeBytes,
        durationSec = (durationMs / 1000).toInt(), thumbnailFileId = thumbnailFileId,
    )

    internal fun json(): JSONObject = JSONObject().put("chat", chatId).put("msg", messageId).put("file", fileId)
        .put("title", title).put("chatTitle", chatTitle).put("fileName", fileName).put("size", sizeBytes)
        .put("duration", durationMs).put("position", positionMs).put("at", updatedAt)
        .put("path", localPath).put("thumb", thumbnailFileId)

    companion object {
        /** [item]'s line, left at [positionMs] of [durationMs]. */
        fun of(item: MediaItem, chatTitle: String, positionMs: Long, durationMs: Long) = ResumeRecord(
            item.chatId, item.messageId, item.fileId, item.title, chatTitle, item.fileName.ifEmpty { null },
            item.sizeBytes, durationMs, positionMs, thumbnailFileId = item.thumbnailFileId,
        )

        internal fun of(o: JSONObject) = ResumeRecord(
            o.getLong("chat"), o.getLong("msg"), o.optInt("file"), o.optString("title"), o.optString("chatTitle"),
            o.stringOrNull("fileName"), o.optLong("size"), o.optLong("duration"), o.optLong("position"),
            o.optLong("at"), o.stringOrNull("path"), o.optInt("thumb"),
        )
    }
}

/** A saved position; [fraction] is null while the length is unknown. */
data class WatchPoint(val positionMs: Long, val durationMs: Long, val updatedAt: Long = 0) {
    val fraction: Float? get() = if (durationMs > 0) (positionMs.toFloat() / durationMs).coerceIn(0f, 1f) else null
}

/** A video marked watched, by hand or by playing it to the end. */
data class WatchedRecord(
    val chatId: Long,
    val messageId: Long,
    val fileId: Int,
    val title: String,
    val chatTitle: String = "",
    val watchedAt: Long = System.currentTimeMillis(),
) {
    val key: String get() = SettingsStore.progressKey(chatId, messageId)

    fun toMediaItem() = MediaItem(chatId, messageId, fileId, title)

    internal fun json(): JSONObject = JSONObject().put("chat", chatId).put("msg", messageId).put("file", fileId)
        .put("title", title).put("chatTitle", chatTitle).put("at", watchedAt)

    companion object {
        fun of(item: MediaItem, chatTitle: String) = WatchedRecord(item.chatId, item.messageId, item.fileId, item.title, chatTitle)

        internal fun of(o: JSONObject) = WatchedRecord(
            o.getLong("chat"), o.getLong("msg"), o.optInt("file"), o.optString("title"),
            o.optString("chatTitle"), o.optLong("at"),
        )
    }
}

/**
 * A Watch later entry: one video, or a whole show when [seriesKey] is set. [key] (also [id]) is
 * the video's progress key, or `series:<seriesKey>` for a show.
 */
data class WatchLaterRecord(
    val chatId: Long,
    val messageId: Long,
    val fileId: Int,
    val title: String,
    val chatTitle: String = "",
    val addedAt: Long = System.currentTimeMillis(),
    val seriesKey: String? = null,
    val sizeBytes: Long = 0,
    val durationMs: Long = 0,
    val thumbnailFileId: Int = 0,
) {
    val key: String get() = seriesKey?.let { "series:$it" } ?: SettingsStore.progressKey(chatId, messageId)
    val id: String get() = key

    fun toMediaItem() = MediaItem(
        chatId, messageId, fileId, title, sizeBytes = sizeBytes, durationSec = (durationMs / 1000).toInt(),
        thumbnailFileId = thumbnailFileId,
    )

    /** A show saved for later, as a one-episode stand-in until the chat's shelf is loaded; null for a video. */
    fun stubSeries(): Series? = seriesKey?.let { Series(it, title, listOf(toMediaItem())) }

    internal fun json(): JSONObject = JSONObject().put("chat", chatId).put("msg", messageId).put("file", fileId)
        .put("title", title).put("chatTitle", chatTitle).put("at", addedAt).put("series", seriesKey)
        .put("size", sizeBytes).put("duration", durationMs).put("thumb", thumbnailFileId)

    companion object {
        fun of(item: MediaItem, chatTitle: String, seriesKey: String? = null) = WatchLaterRecord(
            item.chatId, item.messageId, item.fileId, item.title, chatTitle, seriesKey = seriesKey,
            sizeBytes = item.sizeBytes, durationMs = item.durationSec * 1000L, thumbnailFileId = item.thumbnailFileId,
        )

        internal fun of(o: JSONObject) = WatchLaterRecord(
            o.getLong("chat"), o.getLong("msg"), o.optInt("file"), o.optString("title"), o.optString("chatTitle"),
            o.optLong("at"), o.stringOrNull("series"), o.optLong("size"), o.optLong("duration"), o.optInt("thumb"),
        )
    }
}

/** A calendar day that history cards are grouped under. */
data class DayGroup(val date: LocalDate) {
    /** 0 for today, 1 for yesterday… */
    fun daysAgo(today: LocalDate = LocalDate.now()): Long = today.toEpochDay() - date.toEpochDay()

    companion object {
        fun of(atMillis: Long, zone: ZoneId = ZoneId.systemDefault()) =
            DayGroup(Instant.ofEpochMilli(atMillis).atZone(zone).toLocalDate())

        /** Consecutive runs of [items] (already newest first) that share a day. */
        fun <T> sections(items: List<T>, zone: ZoneId = ZoneId.systemDefault(), at: (T) -> Long): List<Pair<DayGroup, List<T>>> {
            val out = mutableListOf<Pair<DayGroup, MutableList<T>>>()
            for (item in items) {
                val day = of(at(item), zone)
                if (out.lastOrNull()?.first == day) out.last().second += item else out += day to mutableListOf(item)
            }
            return out
        }
    }
}

/**
 * How far through an ordered list of lessons the viewer is: [done] of [total] watched, and the
 * index of the first unwatched one ([nextIndex], null when all are done).
 */
data class CourseProgress(val done: Int, val total: Int, val nextIndex: Int?) {
    val fraction: Float get() = if (total == 0) 0f else done.toFloat() / total

    companion object {
        fun <T> of(items: List<T>, watched: (T) -> Boolean): CourseProgress {
            val marks = items.map(watched)
            return CourseProgress(marks.count { it }, items.size, marks.indexOfFirst { !it }.takeIf { it >= 0 })
        }
    }
}
