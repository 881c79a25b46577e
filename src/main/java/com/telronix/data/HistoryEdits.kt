package com.telronix.data

/**
 * What one history edit took away, so that [HistoryEdits.undo] can put it back as it was.
 * [count] is what the edit's toast reports.
 */
class HistoryUndo internal constructor(
    internal val resume: List<ResumeRecord> = emptyList(),
    internal val watched: List<WatchedRecord> = emptyList(),
    internal val later: List<WatchLaterRecord> = emptyList(),
    val count: Int = (resume.map { it.key } + watched.map { it.key } + later.map { it.key }).toSet().size,
) {
    /** The edit changed nothing. */
    val isEmpty: Boolean get() = resume.isEmpty() && watched.isEmpty() && later.isEmpty()
}

/**
 * The edits of the History page and the detail pane. Each removes lines from Continue watching
 * (in [SettingsStore]), the watched list or Watch later (in [WatchedStore]) and returns the
 * [HistoryUndo] that restores them.
 */
object HistoryEdits {
    /** Clears Continue watching and the watched list. */
    suspend fun clear(st: SettingsStore, w: WatchedStore): HistoryUndo = HistoryUndo(
        resume = st.removeResume(st.continueWatching.value.map { it.key }.toSet()),
        watched = w.remove(w.history.value.map { it.key }.toSet()),
    )

    suspend fun removeContinueCards(st: SettingsStore, w: WatchedStore, cards: List<ResumeRecord>): HistoryUndo =
        HistoryUndo(resume = st.removeResume(cards.map { it.key }.toSet()))

    suspend fun removeWatchedCards(st: SettingsStore, w: WatchedStore, cards: List<WatchedRecord>): HistoryUndo =
        HistoryUndo(watched = w.remove(cards.map { it.key }.toSet()))

    /** Removes one video's history: its saved position and its watched mark. */
    suspend fun removeVideo(st: SettingsStore, w: WatchedStore, item: MediaItem): HistoryUndo {
        val key = SettingsStore.progressKey(item.chatId, item.messageId)
        return HistoryUndo(resume = st.removeResume(setOf(key)), watched = w.remove(setOf(key)))
    }

    suspend fun clearLater(w: WatchedStore): HistoryUndo =
        HistoryUndo(later = w.watchLater.remove(w.watchLater.items.value.map { it.key }.toSet()))

    /** Removes Watch later entries by id; [count] is what the toast says was removed. */
    suspend fun removeLater(w: WatchedStore, ids: List<String>, count: Int): HistoryUndo {
        val gone = w.watchLater.remove(ids.toSet())
        return HistoryUndo(later = gone, count = count)
    }

    /** Puts back what [undo] holds; lines added since keep their place. */
    suspend fun undo(st: SettingsStore, w: WatchedStore, undo: HistoryUndo) {
        if (undo.resume.isNotEmpty()) st.restoreResume(undo.resume)
        if (undo.watched.isNotEmpty()) w.restore(undo.watched)
        if (undo.later.isNotEmpty()) w.watchLater.restore(undo.later)
    }
}
