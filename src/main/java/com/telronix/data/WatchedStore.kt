package com.telronix.data

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import java.io.File

/**
 * What has been watched and what is saved for later, kept in `watched.json` in [dir]. Both lists
 * are keyed by [SettingsStore.progressKey] (a show in Watch later by `series:<key>`), so one
 * video has at most one line in each.
 */
class WatchedStore(val dir: File) {
    private val doc = JsonDoc(File(dir, "watched.json"))
    private val watchedPref = doc.records("watched", WatchedRecord::json, WatchedRecord::of)

    /** Watched videos by progress key. */
    val watched: Flow<Map<String, WatchedRecord>> = watchedPref.flow.map { list -> list.associateBy { it.key } }
    /** Watched videos, most recently watched first. */
    val history: StateFlow<List<WatchedRecord>> = watchedPref.flow

    val watchLater = WatchLater()

    fun isWatched(key: String): Boolean = watchedPref.value.any { it.key == key }

    /** Marks a video watched (again, with a fresh time); it leaves Watch later. */
    suspend fun mark(record: WatchedRecord) {
        watchedPref.update { list -> listOf(record) + list.filter { it.key != record.key } }
        watchLater.remove(setOf(record.key))
    }

    suspend fun unmark(key: String) = remove(setOf(key))

    internal suspend fun remove(keys: Set<String>): List<WatchedRecord> {
        val gone = watchedPref.value.filter { it.key in keys }
        if (gone.isNotEmpty()) watchedPref.update { list -> list.filter { it.key !in keys } }
        return gone
    }

    internal suspend fun restore(records: List<WatchedRecord>) = watchedPref.update { list ->
        val keys = records.map { it.key }.toSet()
        (records + list.filter { it.key !in keys }).sortedByDescending { it.watchedAt }
    }

    /** Forgets every watched mark (Watch later stays; sign-out clears it apart). */
    suspend fun clear() = watchedPref.set(emptyList())

    /** The Watch later list, most recently added first. */
    inner class WatchLater internal constructor() {
        private val pref = doc.records("later", WatchLaterRecord::json, WatchLaterRecord::of)
        val items: StateFlow<List<WatchLaterRecord>> = pref.flow
        val keys: Flow<Set<String>> = pref.flow.map { list -> list.map { it.key }.toSet() }

        suspend fun add(record: WatchLaterRecord) = pref.update { list -> listOf(record) + list.filter { it.key != record.key } }

        internal suspend fun remove(keys: Set<String>): List<WatchLaterRecord> {
            val gone = pref.value.filter { it.key in keys }
            if (gone.isNotEmpty()) pref.update { list -> list.filter { it.key !in keys } }
            return gone
        }

        internal suspend fun restore(records: List<WatchLaterRecord>) = pref.update { list ->
            val keys = records.map { it.key }.toSet()
            (records + list.filter { it.key !in keys }).sortedByDescending { it.addedAt }
        }

        suspend fun clear() = pref.set(emptyList())
    }
}
