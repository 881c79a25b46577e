package com.telronix.desktop.player

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.telronix.data.EpisodeSteps
import com.telronix.data.MediaItem
import com.telronix.data.ResumeRecord
import com.telronix.data.SettingsStore
import com.telronix.data.WatchedRecord
import com.telronix.data.WatchedStore
import com.telronix.desktop.cast.SwitchingEngine
import com.telronix.desktop.deleteRecord
import com.telronix.i18n.L
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import org.openani.mediamp.source.MediaData

/** The media the player shows; read only once it has been made. */
internal fun readMedia(current: MutableState<PlayerMedia?>): PlayerMedia = checkNotNull(current.value) { "No media yet" }

internal fun readPost(post: MutableState<MediaItem?>): MediaItem? = post.value

internal fun writePost(post: MutableState<MediaItem?>, item: MediaItem) {
    post.value = item
}

/**
 * Saves where [leaving] was left, as [status] says. [leavingNow] is the last word on it (the player
 * closes or moves on): a video played to its end then counts watched, and one the player saw end
 * ([watchedHere]) even when its last position fell short. A video the viewer marked watched by
 * hand here ([markedHere]) keeps that mark and stays out of Continue watching.
 */
internal fun saveResume(
    watchedHere: Set<String>,
    markedHere: Set<String>,
    engine: SwitchingEngine,
    watched: WatchedStore,
    settings: SettingsStore,
    leaving: PlayerMedia,
    status: PlaybackStatus,
    leavingNow: Boolean,
) {
    val item = leaving.item
    val key = SettingsStore.progressKey(item.chatId, item.messageId)
    // A status of nothing opened says nothing about where this video was left.
    if (!status.opened || (key in markedHere && watched.isWatched(key))) return
    // Left for good while it plays, it stops at once rather than playing on while the next one
    // opens; a closing player has stopped it already, and a pause would wake a receiver it stopped.
    if (leavingNow && status.playing) engine.pause()
    val durationMs = status.durationMs.takeIf { it > 0 } ?: (item.durationSec * 1000L)
    background.launch {
        val done = settings.saveProgress(ResumeRecord.of(item, leaving.chatTitle, status.positionMs, durationMs))
        if (leavingNow && (done || key in watchedHere) && key !in markedHere) {
            watched.mark(WatchedRecord(item.chatId, item.messageId, item.fileId, item.title, leaving.chatTitle))
            // "Remove after watching": its download goes too, unless a stream still reads it.
            if (settings.removeAfterWatching.value) settings.downloadsNow().firstOrNull { it.key == key }?.let { deleteRecord(settings)(it) }
        }
    }
}

/**
 * Moves the player to [item] (another episode, copy or quality): the place in the current one is
 * saved first, a copy of the same work is remembered as the one to play, and the new media takes
 * over; the old one is let go as it leaves the screen ([LeavingPlayerDisposable]).
 */
internal fun switchTo(
    engine: SwitchingEngine,
    current: MutableState<PlayerMedia?>,
    watchedHere: Set<String>,
    markedHere: Set<String>,
    watched: WatchedStore,
    settings: SettingsStore,
    item: MediaItem,
) {
    val from = current.value ?: return
    if (from.item == item) return
    // Another copy keeps the list of copies, so the menu can switch back.
    val copy = from.item.versions.any { it.id == item.id }
    val next = from.episode(if (copy) item.copy(versions = from.item.versions) else item) ?: return
    saveResume(watchedHere, markedHere, engine, watched, settings, from, engine.state.value, false)
    if (copy) background.launch { settings.setCopyPick(item) }
    current.value = next
}

/**
 * Marks [toggled] watched, or unwatched when it is, and keeps the player from undoing that
 * ([markedHere]). The playing video ([item]) leaves Continue watching when marked; unmarked, it
 * is listed there again at the place it plays.
 */
internal fun toggleWatchedOf(
    item: MediaItem,
    watched: WatchedStore,
    markedHere: MutableSet<String>,
    watchedKeys: State<Map<String, WatchedRecord>>,
    flash: MutableState<Flash?>,
    current: MutableState<PlayerMedia?>,
    status: State<PlaybackStatus>,
    settings: SettingsStore,
    toggled: MediaItem,
) {
    val key = SettingsStore.progressKey(toggled.chatId, toggled.messageId)
    val chatTitle = current.value?.chatTitle.orEmpty()
    val playing = toggled.id == item.id
    val now = status.value
    markedHere += key
    if (key in watchedKeys.value) {
        background.launch {
            watched.unmark(key)
            if (playing && now.opened) settings.saveProgress(ResumeRecord.of(toggled, chatTitle, now.positionMs, now.durationMs))
        }
        flash.show(Flash.Kind.Text, L.playerMarkedUnwatched)
    } else {
        background.launch {
            watched.mark(WatchedRecord(toggled.chatId, toggled.messageId, toggled.fileId, toggled.title, chatTitle))
            if (playing) settings.forgetProgress(toggled.chatId, toggled.messageId)
        }
        flash.show(Flash.Kind.Text, L.playerMarkedWatched)
    }
}

/** Takes the never-opened slot once its media has opened: it is never the media being left. */
internal object OpenedMedia : PlayerMedia {
    override val item = MediaItem(0, 0, 0, "")
    override val chatTitle = ""
    override val downloaded: StateFlow<Float> = MutableStateFlow(0f)
    override suspend fun open(): MediaData = error("Nothing to open")
    override suspend fun episodes() = EpisodeSteps()
    override fun episode(other: MediaItem): PlayerMedia? = null
    override suspend fun tdlibVersion() = ""
    override fun release() = Unit
}
