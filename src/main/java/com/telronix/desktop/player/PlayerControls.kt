package com.telronix.desktop.player

import androidx.compose.foundation.background
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isAltPressed
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telronix.data.Bookmark
import com.telronix.data.BookmarkStore
import com.telronix.data.LearntSeries
import com.telronix.data.MediaItem
import com.telronix.data.MediaMapper
import com.telronix.data.SeriesShelf
import com.telronix.data.SettingsStore
import com.telronix.data.StoryboardTile
import com.telronix.desktop.DesktopPrefs
import com.telronix.desktop.cast.DesktopCast
import com.telronix.desktop.cast.SwitchingEngine
import com.telronix.desktop.ui.remoteKeyOf
import com.telronix.i18n.L
import com.telronix.player.PictureZoom
import com.telronix.player.SeekUndo
import com.telronix.ui.components.IconTip
import com.telronix.ui.theme.collectIsFocusVisibleAsState
import com.telronix.ui.theme.focusRing
import java.io.File
import kotlin.reflect.KFunction
import kotlinx.coroutines.Job

/** The bookmark note dialog's subject: [editing] an existing bookmark, or a new one at [positionMs]. */
data class NotePrompt(val editing: Bookmark?, val positionMs: Long)

/** The cover the seek preview falls back to: the video's thumbnail, and its tiny inline one meanwhile. */
class SeekCover(val thumbnailFileId: Int, val mini: ByteArray?)

/** A seek-preview picture: a storyboard sprite with the [tile] to crop, or a whole grabbed frame. */
class SeekShot(val image: ImageBitmap, val tile: StoryboardTile? = null) {
    val aspect: Float
        get() = tile?.let { it.width.toFloat() / it.height.coerceAtLeast(1) }
            ?: (image.width.toFloat() / image.height.coerceAtLeast(1))
}

/** [shot] is the latest picture; [fresh] when it is for the asked position; [gaveUp] once none will come. */
class SeekShotState(val shot: SeekShot?, val fresh: Boolean, val gaveUp: Boolean)

/** The timecode label of the seek preview. */
@Composable
internal fun Chip(time: String, modifier: Modifier = Modifier) {
    Text(
        time,
        modifier.background(Color.Black.copy(alpha = 0.7f), RoundedCornerShape(4.dp)).padding(horizontal = 6.dp, vertical = 2.dp),
        color = Color.White,
        fontSize = 13.sp,
    )
}

/** A round icon button over the video, with its hint as tooltip. */
@Composable
fun OverlayButton(icon: ImageVector, hint: String, onClick: () -> Unit) = OverlayButton(icon, hint, onClick, 40)

/** The same, [size] dp across (a panel's close button is smaller). */
@Composable
fun OverlayButton(icon: ImageVector, hint: String, onClick: () -> Unit, size: Int) {
    // The accent frame shows the focused button: the button's own focus layer is lost on the dark circle.
    val source = remember { MutableInteractionSource() }
    val focused by source.collectIsFocusVisibleAsState()
    IconTip(hint) {
        IconButton(onClick, Modifier.size(size.dp).focusRing(focused, CircleShape).background(Color.Black.copy(alpha = 0.45f), CircleShape), interactionSource = source) {
            Icon(icon, hint, tint = Color.White)
        }
    }
}

/** Shows [text] in the centre chip; a fresh id makes a repeat of the same text show again. */
internal fun MutableState<Flash?>.show(kind: Flash.Kind, text: String) {
    value = Flash(kind, text, System.nanoTime())
}

internal fun setPhase(phase: MutableState<Phase>, to: Phase) {
    phase.value = to
}

/** Moves the keyboard focus back to the player; a requester not yet attached is left alone. */
internal fun refocus(focus: FocusRequester) {
    runCatching { focus.requestFocus() }
}

internal fun readPlayerKey(playerKeyNow: State<KFunction<Boolean>>): KFunction<Boolean> = playerKeyNow.value

internal fun readZoom(zoom: MutableState<PictureZoom>): PictureZoom = zoom.value

/** Play and pause only while a video plays: a loading or failed one has nothing to pause. */
internal fun togglePlay(engine: SwitchingEngine, phase: MutableState<Phase>) {
    if (phase.value is Phase.Playing) engine.togglePlay()
}

/**
 * Jumps exactly to [position]; a long jump offers the way back ([SeekUndo]), and the "resumed
 * from" offer goes, since the viewer chose a place.
 */
internal fun jumpTo(
    seekUndo: SeekUndo,
    liveStatus: State<PlaybackStatus?>,
    engine: SwitchingEngine,
    status: State<PlaybackStatus?>,
    undoOffer: MutableState<SeekUndo.Offer?>,
    resumedFrom: MutableState<Long?>,
    position: Long,
) {
    // The live status knows a position the composed one has not caught up with yet.
    val from = (liveStatus.value ?: status.value)?.positionMs ?: 0L
    undoOffer.value = seekUndo.offer(from, position)
    resumedFrom.value = null
    engine.seekToExact(position)
}

/**
 * Sets the volume (which also unmutes), keeps it for the next start and shows it. Past 100 only
 * counts with the boost on; the engine holds it to 100 otherwise.
 */
internal fun setVolume(engine: SwitchingEngine, prefs: DesktopPrefs, flash: MutableState<Flash?>, volume: Int) {
    val v = volume.coerceIn(0, 200)
    engine.setVolume(v)
    engine.setMuted(false)
    prefs.update { it.copy(volume = v, muted = false) }
    flash.show(Flash.Kind.Volume, "$v%")
}

internal fun toggleMute(engine: SwitchingEngine, prefs: DesktopPrefs, status: State<PlaybackStatus>, flash: MutableState<Flash?>) {
    val muted = !status.value.muted
    engine.setMuted(muted)
    prefs.update { it.copy(muted = muted) }
    flash.show(Flash.Kind.Volume, if (muted) L.playerMuted else "${status.value.volume}%")
}

/** Adds the subtitle file at [path] to the playing video and says whether it took. */
internal fun loadSubtitle(engine: SwitchingEngine, phase: MutableState<Phase>, flash: MutableState<Flash?>, path: String) {
    if (phase.value !is Phase.Playing) return
    val name = File(path).name
    flash.show(Flash.Kind.Text, if (engine.addSubtitle(path)) L.playerSubtitleLoaded(name) else L.playerSubtitleFailed(name))
}

/** Ends the screen lock: the hold is over, the controls come back and the player has the keys again. */
internal fun unlockScreen(
    unlockHold: MutableState<Job?>,
    screenLocked: MutableState<Boolean>,
    unlockWanted: MutableLongState,
    controlsUp: MutableState<Boolean>,
    quickHide: MutableState<Boolean>,
    activity: MutableLongState,
    focus: FocusRequester,
) {
    unlockHold.value?.cancel()
    unlockHold.value = null
    screenLocked.value = false
    unlockWanted.longValue = 0L
    controlsUp.value = true
    quickHide.value = false
    activity.longValue = System.currentTimeMillis()
    refocus(focus)
}

internal fun closeEpisodes(showEpisodes: MutableState<Boolean>, focus: FocusRequester) {
    showEpisodes.value = false
    refocus(focus)
}

/** The key of the series [item] is an episode of, as [LearntSeries] keeps it; null for a video that is no episode. */
internal fun seriesKeyOf(item: MediaItem): String? =
    SeriesShelf.episodeOf(item).takeIf { it.episode != null }?.let { MediaMapper.titleKey(it.title) }

/**
 * Learns the language of the sound or subtitle track picked in [pick] for [item]'s series, keeping
 * what was learnt of the other kind; the pick of no subtitles is learnt as subtitles off.
 */
internal suspend fun learnLanguage(settings: SettingsStore, item: MediaItem, pick: MenuAction.Track) {
    val key = seriesKeyOf(item) ?: return
    val known = settings.learntLanguages.value.firstOrNull { it.key == key } ?: LearntSeries(key, SeriesShelf.episodeOf(item).title)
    settings.learnLanguages(
        when (pick.type) {
            TrackType.Audio -> known.copy(audioLanguage = pick.track?.language)
            TrackType.Subtitle -> known.copy(subtitleLanguage = pick.track?.language, subtitlesOff = pick.track == null)
            TrackType.Video -> return
        },
    )
}

/**
 * Brings a cast video back to this computer: the receiver stops, the local engine takes over and
 * the video opens again here ([attempt]) at the place the receiver had reached ([reopenAt]).
 */
internal fun playHere(engine: SwitchingEngine, castState: State<DesktopCast.State>, reopenAt: MutableState<Long?>, attempt: MutableIntState) {
    if (engine.cast == null) return
    reopenAt.value = engine.state.value.positionMs
    engine.switchTo(engine.local)
    if (castState.value is DesktopCast.State.Connected) DesktopCast.disconnect() else DesktopCast.forget()
    attempt.intValue++
}

/**
 * Zooms and pans the picture to [to]: zoom from 1 to 4, pans within the room the zoom leaves, and
 * none of it before the video has a size to zoom. [announce] shows the zoom in the centre chip.
 */
internal fun applyZoom(
    engine: SwitchingEngine,
    videoBox: MutableState<IntSize>,
    status: State<PlaybackStatus>,
    zoom: MutableState<PictureZoom>,
    flash: MutableState<Flash?>,
    to: PictureZoom,
    announce: Boolean,
) {
    if (status.value.videoWidth == null || videoBox.value == IntSize.Zero) return
    val z = to.zoom.coerceIn(1.0, 4.0)
    val next = if (z == 1.0) PictureZoom() else PictureZoom(z, to.panX.coerceIn(-1.0, 1.0), to.panY.coerceIn(-1.0, 1.0))
    zoom.value = next
    engine.setZoom(next.zoom, next.panX, next.panY)
    if (announce) flash.show(Flash.Kind.Text, L.playerZoom((next.zoom * 100).toInt()))
}

/** A pan by [dx], [dy] pixels of the [box] the picture fills, as pans of the room the zoom leaves. */
internal fun PictureZoom.pannedBy(dx: Float, dy: Float, box: IntSize): PictureZoom {
    val room = (zoom - 1) / 2
    if (room <= 0 || box.width == 0 || box.height == 0) return this
    return copy(panX = panX - dx / (box.width * room), panY = panY - dy / (box.height * room))
}

/** Saves a bookmark of [item] for the [prompt] with [note]: a new one, or the edited one's note. */
internal suspend fun saveBookmark(store: BookmarkStore, item: MediaItem, prompt: NotePrompt, note: String) {
    val editing = prompt.editing
    if (editing != null) store.setNote(editing, note) else store.add(item.chatId, item.messageId, prompt.positionMs, note)
}

/** What a key asks of the player; the shared ones carry the [action] remotes and menus ask for too. */
internal enum class PlayerKey(val action: PlayerAction? = null) {
    TogglePlay(PlayerAction.TogglePlay),
    Back(PlayerAction.SeekBy(-5_000)),
    Forward(PlayerAction.SeekBy(5_000)),
    BackLong(PlayerAction.SeekBy(-10_000)),
    ForwardLong(PlayerAction.SeekBy(10_000)),
    Next(PlayerAction.NextEpisode),
    Previous(PlayerAction.PreviousEpisode),
    VolumeUp, VolumeDown, Mute, Fullscreen, LeaveFullscreen, Screenshot, Bookmark, GoToTime,
    FrameBack, FrameForward, Faster, Slower, NormalSpeed, MiniPlayer,
}

/**
 * The player's keyboard, as [PlayerKeyRoute] hands it the window's keys ([onKey]). While the
 * screen is [locked], every key is kept from the player: the unlock keys go to [lockKey] with
 * whether they went down, others only wake the lock's hint. Remote and media keys go to [perform]
 * as [PlayerRemote] reads them.
 */
internal class PlayerKeys(
    private val context: () -> KeyContext,
    private val locked: () -> Boolean,
    private val lockKey: (unlockKey: Boolean, down: Boolean) -> Unit,
    private val perform: (PlayerAction) -> Unit,
    private val run: (PlayerKey) -> Unit,
) {
    fun onKey(event: KeyEvent): Boolean {
        val down = event.type == KeyEventType.KeyDown
        if (locked()) {
            lockKey(PlayerLock.isUnlockKey(event.key), down)
            return true
        }
        if (!down) return false
        // Media keys that AWT gives no key code (XF86AudioPlay, a remote's Forward) have no press to read.
        PlayerRemote.actionFor(remoteKeyOf(event))?.let { perform(it); return true }
        val press = KeyPress(event.key, event.isShiftPressed, event.isCtrlPressed, event.isAltPressed, event.isMetaPressed)
        run(keyFor(press, context()) ?: return false)
        return true
    }

    companion object {
        /** AWT's named keys, the ones the table could know. */
        private val NAMED: List<Int> by lazy {
            java.awt.event.KeyEvent::class.java.fields.filter { it.name.startsWith("VK_") }.map { it.getInt(null) }.distinct()
        }

        /**
         * What the key table answers in [ctx], read off [keyFor] for every named key: for the
         * shortcuts sheet. A press with Shift counts only where Shift changes the answer.
         */
        fun presses(ctx: KeyContext): Map<PlayerKey, List<KeyPress>> = NAMED.flatMap { code ->
            val plain = KeyPress(Key(code))
            val plainKey = keyFor(plain, ctx)
            val shifted = keyFor(plain.copy(shift = true), ctx)
            listOfNotNull(plainKey?.let { it to plain }, shifted?.takeIf { it != plainKey }?.let { it to plain.copy(shift = true) })
        }.groupBy({ it.first }, { it.second })

        /**
         * The key table; null leaves the key to the window (Escape outside fullscreen, and always on a
         * TV, whose window is full screen for good, closes the player there).
         */
        fun keyFor(press: KeyPress, ctx: KeyContext): PlayerKey? {
            // A shortcut of the app (Ctrl or Cmd held) is never the player's.
            if (press.ctrl || press.meta) return null
            return when (press.key) {
                Key.Spacebar, Key.K, Key.MediaPlayPause -> PlayerKey.TogglePlay
                Key.DirectionLeft -> if (press.shift) PlayerKey.BackLong else PlayerKey.Back
                Key.DirectionRight -> if (press.shift) PlayerKey.ForwardLong else PlayerKey.Forward
                Key.J -> PlayerKey.BackLong
                Key.L -> PlayerKey.ForwardLong
                // On a TV the remote's up and down move the focus through the controls instead.
                Key.DirectionUp -> PlayerKey.VolumeUp.takeUnless { ctx.tv }
                Key.DirectionDown -> PlayerKey.VolumeDown.takeUnless { ctx.tv }
                Key.M -> PlayerKey.Mute
                Key.F, Key.F11 -> PlayerKey.Fullscreen
                Key.Escape -> PlayerKey.LeaveFullscreen.takeIf { ctx.fullscreen && !ctx.tv }
                Key.N -> PlayerKey.Next.takeIf { press.shift }
                Key.P -> PlayerKey.Previous.takeIf { press.shift }
                Key.MediaNext -> PlayerKey.Next
                Key.MediaPrevious -> PlayerKey.Previous
                Key.S -> PlayerKey.Screenshot
                Key.B -> PlayerKey.Bookmark
                Key.G -> PlayerKey.GoToTime
                Key.I -> PlayerKey.MiniPlayer
                Key.Comma -> PlayerKey.FrameBack
                Key.Period -> PlayerKey.FrameForward
                Key.RightBracket -> PlayerKey.Faster
                Key.LeftBracket -> PlayerKey.Slower
                Key.Backspace -> PlayerKey.NormalSpeed.takeUnless { ctx.speedIsNormal }
                else -> null
            }
        }
    }
}
