/*
 * Bookmark converts itself to a JSON object with json() and back with of. BookmarkStore passes
 * both converters to doc.records, so all holds every bookmark and each change goes through
 * all.update or all.set. Readers get one video's filtered, sorted flow.
 */
package com.telronix.data

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import org.json.JSONObject
import java.io.File

/** A point saved in a video, with an optional note. */
data class Bookmark(
    val id: Long,
    val chatId: Long,
    val messageId: Long,
    val positionMs: Long,
    val note: String = "",
    val createdAt: Long = System.currentTimeMillis(),
) {
    val positionMillis: Long get() = positionMs

    /**
     * The keys written here must match those that of reads; note and creation time are the only
     * optional ones there.
     */
    internal fun json(): JSONObject = JSONObject().put("id", id).put("chat", chatId).put("msg", messageId)
        .put("position", positionMs).put("note", note).put("at", createdAt)

    internal companion object {
        // A missing note reads as empty, and a missing "at" reads as 0.
        fun of(o: JSONObject) = Bookmark(
            o.getLong("id"), o.getLong("chat"), o.getLong("msg"), o.getLong("position"), o.optString("note"), o.optLong("at"),
        )
    }
}

/** The player's bookmarks, kept in `bookmarks.json` in [dir]. */
class BookmarkStore(val dir: File) {
    private val doc = JsonDoc(File(dir, "bookmarks.json"))
    private val all = doc.records("bookmarks", Bookmark::json, Bookmark::of)

    /** One video's bookmarks in playback order. */
    fun bookmarks(chatId: Long, messageId: Long): Flow<List<Bookmark>> = all.flow
        .map { list -> list.filter { it.chatId == chatId && it.messageId == messageId }.sortedBy { it.positionMs } }
        .distinctUntilChanged()

    /** Saves a bookmark at [positionMs]; a second one at the same second replaces the first. */
    suspend fun add(chatId: Long, messageId: Long, positionMs: Long, note: String = ""): Bookmark {
        // The id is one above the highest existing id, for example ids 3 and 7 give 8, or 1 when
        // there are no bookmarks.
        val mark = Bookmark((all.value.maxOfOrNull { it.id } ?: 0) + 1, chatId, messageId, positionMs, note.trim())
        // Positions compare by whole seconds, so 61200 and 61900 ms both give 61 and the new mark
        // replaces the old.
        all.update { list ->
            list.filterNot { it.chatId == chatId && it.messageId == messageId && it.positionMs / 1000 == positionMs / 1000 } + mark
        }
        return mark
    }

    suspend fun setNote(mark: Bookmark, note: String) =
        all.update { list -> list.map { if (it.id == mark.id) it.copy(note = note.trim()) else it } }

    suspend fun delete(mark: Bookmark) = all.update { list -> list.filter { it.id != mark.id } }

    suspend fun clear() = all.set(emptyList())
}
