/*
 * Plays one request full-window on a SwitchingEngine, which may be the local renderer or a cast
 * receiver. An effect keyed on the request first refreshes the message, with each lookup capped at
 * REFRESH_MS, and builds the media. An open effect keyed on the media and an attempt counter then
 * opens it at a start position and moves the phase from Loading to Playing or Failed; retries,
 * cast switches and stalls all reopen by setting reopenAt and bumping attempt. State shared across
 * handlers lives in remembered holders: flash for brief messages; controlsUp, quickHide and
 * activity for when the controls show; screenLocked with its unlock hold; and the menu, dialogs
 * and panels. Input reaches the same handlers three ways: keys through PlayerKeyRoute and
 * PlayerKeys into perform and runKey, pointer gestures on the video surface, and menu choices
 * through onMenu, while the private composables below draw the bars, seek bar, episode rail,
 * offers and cast picker and report back only through callbacks.
 */
package com.telronix.desktop.player

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.VolumeOff
import androidx.compose.material.icons.automirrored.filled.VolumeUp
import androidx.compose.material.icons.filled.BookmarkAdd
import androidx.compose.material.icons.filled.Cast
import androidx.compose.material.icons.filled.CastConnected
import androidx.compose.material.icons.filled.Fullscreen
import androidx.compose.material.icons.filled.FullscreenExit
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material.icons.filled.PictureInPictureAlt
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material.icons.filled.SkipPrevious
import androidx.compose.material.icons.filled.Subtitles
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.isCtrlPressed
import androidx.compose.ui.input.pointer.onPointerEvent
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telronix.data.EpisodeSteps
import com.telronix.data.MediaItem
import com.telronix.data.OfflineDownloads
import com.telronix.data.PieceAlerts
import com.telronix.data.SeriesShelf
import com.telronix.data.SettingsStore
import com.telronix.data.ShelfEntry
import com.telronix.data.StoryboardFiles
import com.telronix.desktop.DesktopPaths
import com.telronix.desktop.DesktopServices
import com.telronix.desktop.cast.CastPlaybackEngine
import com.telronix.desktop.cast.CastTitle
import com.telronix.desktop.cast.DesktopCast
import com.telronix.desktop.cast.SwitchingEngine
import com.telronix.desktop.os.MiniPlayerWindow
import com.telronix.desktop.ui.BigScreen
import com.telronix.desktop.ui.CursorIdle
import com.telronix.desktop.ui.PlayRequest
import com.telronix.desktop.ui.SeasonDropdown
import com.telronix.desktop.ui.ShellState
import com.telronix.desktop.ui.arrowsMoveFocus
import com.telronix.desktop.ui.openDownloadedFile
import com.telronix.desktop.ui.rememberSeriesWatch
import com.telronix.i18n.Messages
import com.telronix.online.SkipSegment
import com.telronix.player.OpeningProgress
import com.telronix.player.PictureZoom
import com.telronix.player.SeekUndo
import com.telronix.player.Stereo3d
import com.telronix.player.SubtitleMode
import com.telronix.player.VideoScale
import com.telronix.ui.browse.SeriesPanel
import com.telronix.ui.browse.rememberWholeSeries
import com.telronix.ui.components.TmAlertDialog
import com.telronix.ui.i18n.localStrings
import com.telronix.ui.icons.TmIcons
import com.telronix.ui.nav.BackHandler
import java.awt.Toolkit
import java.awt.datatransfer.StringSelection
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import kotlin.reflect.KFunction
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/** How long the open waits for a fresh copy of the message before it plays the one it was given. */
private const val REFRESH_MS = 10_000L

/** Between saves of the place while a video plays, so a crash loses little. */
private const val CHECKPOINT_MS = 30_000L

/** The pointer over a playing video with the controls gone. */
private val NoCursor: PointerIcon by lazy {
    // The hidden pointer is a blank 1×1 custom cursor. If the toolkit cannot make one, runCatching
    // falls back to the default pointer, so the cursor simply stays visible.
    runCatching {
        PointerIcon(Toolkit.getDefaultToolkit().createCustomCursor(java.awt.image.BufferedImage(1, 1, 2), java.awt.Point(), "none"))
    }.getOrDefault(PointerIcon.Default)
}

/** Keeps a click on the bars' background from reaching the video under them, where it would toggle play. */
private val KeepTaps = Modifier.pointerInput(Unit) { detectTapGestures { } }

/**
 * The player screen [com.telronix.desktop.ui.DesktopShell] draws over everything for a
 * [request]: it plays the request's video on [engine] (the local renderer, or a receiver it casts
 * to), with the loader while it opens and the controls over the video. The renderer draws no
 * picture of its own here, so the video surface shows the title and the playback clock. `main`
 * passes it as `{ request, close -> PlayerScreen(request, close, engine, shell) }`.
 */
@OptIn(ExperimentalComposeUiApi::class, ExperimentalCoroutinesApi::class)
@Composable
fun PlayerScreen(request: PlayRequest, onClose: () -> Unit, engine: SwitchingEngine, shell: ShellState) {
    val s = localStrings.current
    val scope = rememberCoroutineScope()
    val settings = shell.settings
    val watched = shell.watched
    val prefs = DesktopServices.prefs
    val focus = remember { FocusRequester() }
    val focusManager = LocalFocusManager.current
    // The main window shrinks to the mini player and back; leaving the player restores it.
    val mini = remember { java.awt.Frame.getFrames().firstOrNull { it.isShowing }?.let(::MiniPlayerWindow) }
    // The mini window is too small for the control bar: only the top bar, with the way back, shows.
    var miniOn by remember { mutableStateOf(false) }
    // The toggle is built once per mini window. After each toggle, miniOn is read back from the
    // window's own active flag, so it follows what the window did. With no showing frame, mini is
    // null, the toggle does nothing and miniOn stays false.
    val toggleMini: () -> Unit = remember(mini) {
        val toggle = mini?.let(::toggleMiniPlayer)
        fun() {
            toggle?.invoke()
            miniOn = mini?.active == true
        }
    }

    // A streamed message is read again first: file ids change between sessions, and history keeps
    // old ones. A downloaded one plays from its file as it is.
    val post = remember(request) { mutableStateOf<MediaItem?>(null) }
    // Stays null until the effect below has built the media. Both holders are keyed on the
    // request, so a new request starts empty.
    val current = remember(request) { mutableStateOf<PlayerMedia?>(null) }
    LaunchedEffect(request) {
        // When the message's file is already downloaded, post already holds the given item before
        // refreshMediaIfMissing receives it.
        if (downloadedFile(request.item.chatId, request.item.messageId) != null) post.value = request.item
        // A refresh that takes longer than REFRESH_MS gives null, and the item from the request
        // plays instead.
        val fresh = withTimeoutOrNull(REFRESH_MS) { refreshMediaIfMissing(post, request.item) }
        // A fresh copy still carries the versions list from the request.
        val opening = fresh?.copy(versions = request.item.versions) ?: request.item
        // A movie posted as several files plays on through the parts after this one.
        val pieces = withTimeoutOrNull(REFRESH_MS) { runCatching { PieceAlerts.piecesAfter(opening) }.getOrNull() }.orEmpty()
        // The parts lookup has its own REFRESH_MS cap, and a failure or timeout gives no parts. So
        // the media is set after at most about twice that wait.
        current.value = TelegramPlayerMedia(opening, request.chatTitle, pieces)
    }
    // Until the media exists, item is the request's own, so the title, bookmarks and menus have
    // something to show from the first frame.
    val media = current.value
    val item = media?.item ?: request.item

    // Starts as loading for each new request.
    val phase = remember(request) { mutableStateOf<Phase>(Phase.Loading(s.playerOpeningVideo)) }
    val flash = remember { mutableStateOf<Flash?>(null) }
    // st is this frame's status; code that must see the newest value reads engine.state directly.
    val status = engine.updates.collectAsState(engine.state.value)
    val st = status.value
    // Read at each use, unlike the composed status that trails it by a frame.
    val liveStatus = remember { object : State<PlaybackStatus?> { override val value get() = engine.state.value } }
    // flatMapLatest follows whichever engine is active, so after a switch to or from a receiver
    // the list holds that engine's tracks.
    val tracks by remember { engine.activeFlow.flatMapLatest { it.tracks } }.collectAsState(emptyList())
    // A download fraction where 1 is the whole file; without media, a remembered flow of 0 stands
    // in.
    val downloaded by (media?.downloaded ?: remember { flowOf(0f) }).collectAsState(0f)
    val watchedKeys = watched.watched.collectAsState(emptyMap())
    // Keyed on the item, so a switched episode shows its own bookmarks; without a bookmark store
    // the list is empty.
    val marks by remember(item.id) { shell.bookmarks?.bookmarks(item.chatId, item.messageId) ?: flowOf(emptyList()) }
        .collectAsState(emptyList())
    val boost by settings.volumeBoost.collectAsState()
    // A 2× hold speed and a 3 000 ms controls timeout are used until the settings flows emit.
    val holdSpeed by remember { HoldSpeedFlow(settings.touchPrefs) }.collectAsState(2f)
    val timeout by remember { ControlsTimeoutFlow(settings.touchPrefs) }.collectAsState(3_000L)
    val castState = DesktopCast.state.collectAsState()

    // Each increment reruns the open effect, which is keyed on it. Retries, a reload after
    // downloading first, and cast changes all go through here.
    val attempt = remember { mutableIntStateOf(0) }
    // A one-time start position: the next open takes it and clears it, so later opens fall back to
    // the usual start.
    val reopenAt = remember { mutableStateOf<Long?>(null) }
    // The position a first open resumed from, or null; it feeds the start-over offer.
    val resumedFrom = remember { mutableStateOf<Long?>(null) }
    val undoOffer = remember { mutableStateOf<SeekUndo.Offer?>(null) }
    val seekUndo = remember { SeekUndo() }
    // startMs and readBase are set by each open. The loader's progress is the count from
    // StreamReads.delivered taken since readBase.
    var startMs by remember { mutableLongStateOf(0L) }
    var readBase by remember { mutableLongStateOf(0L) }
    // Progress keys gathered while this request plays. The ending, switch, checkpoint and leaving
    // code all receive the same sets.
    val watchedHere = remember(request) { mutableSetOf<String>() }
    val markedHere = remember(request) { mutableSetOf<String>() }
    val episodeSteps = remember { mutableStateOf(EpisodeSteps()) }
    // Delegates to episodeSteps, so the handlers below read the latest next and previous episodes.
    var episodes by episodeSteps
    val showEpisodes = remember { mutableStateOf(false) }
    val closeEpisodesNow = remember { CloseEpisodesAction(showEpisodes, focus) }
    // Fetched per media; a failure, or no media, gives an empty list and no skip offers.
    val skips by produceState(emptyList<SkipSegment>(), media) { value = runCatching { media?.skipTimes() }.getOrNull().orEmpty() }
    var menu by remember { mutableStateOf<MenuAt?>(null) }
    var notePrompt by remember { mutableStateOf<NotePrompt?>(null) }
    var goToTime by remember { mutableStateOf(false) }
    var details by remember { mutableStateOf(false) }
    var shortcuts by remember { mutableStateOf(false) }
    // The online subtitle panel while open: true searches Msone.
    var subtitlesOnline by remember { mutableStateOf<Boolean?>(null) }
    val castOpen = remember { mutableStateOf(false) }
    var scale by remember { mutableStateOf(VideoScale.Fit) }
    var night by remember { mutableStateOf(false) }
    var stereo by remember { mutableStateOf(Stereo3d.OFF) }
    var ignoreClicks by remember { mutableStateOf(false) }
    var sleepMinutes by remember { mutableStateOf<Int?>(null) }
    val zoom = remember { mutableStateOf(PictureZoom()) }
    // The size of the video surface in pixels, which bounds zoom and pan.
    val videoBox = remember { mutableStateOf(IntSize.Zero) }
    // controlsUp is the timer's verdict. quickHide marks a key press, which drops the controls at
    // once. activity is the time of the last wake, and each new value restarts the hide timer.
    val controlsUp = remember { mutableStateOf(true) }
    val quickHide = remember { mutableStateOf(false) }
    val activity = remember { mutableLongStateOf(System.currentTimeMillis()) }
    // A new CursorIdle is made when the timeout changes, which also restarts the effect that runs
    // it.
    val idle = remember(timeout) { CursorIdle(timeout) }
    // unlockWanted is the time of the last key or lock while locked, and it shows the lock hint;
    // unlockHold is the pending hold that unlocks.
    val screenLocked = remember { mutableStateOf(false) }
    val unlockWanted = remember { mutableLongStateOf(0L) }
    val unlockHold = remember { mutableStateOf<Job?>(null) }
    val unlock = remember { UnlockScreenAction(unlockHold, screenLocked, unlockWanted, controlsUp, quickHide, activity, focus) }

    // These handlers are remembered once and read state through the holders they capture, so they
    // never need rebuilding.
    val togglePlayNow = remember { PlayerTogglePlay(engine, phase) }
    val setVolumeNow = remember { VolumeSetter(engine, prefs, flash) }
    val toggleMuteNow = remember { MuteToggler(engine, prefs, status, flash) }
    val jump = remember { PlayerJumpTo(seekUndo, liveStatus, engine, status, undoOffer, resumedFrom) }
    // The offers after an open or a long jump last 8 s from it, whether the controls show or not.
    LaunchedEffect(resumedFrom.value, undoOffer.value) {
        delay(8_000)
        resumedFrom.value = null
        undoOffer.value = null
    }
    // switch is shared by the episode steps, copies, qualities, the rail and autoplay.
    val switch = remember { PlayerSwitchTo(engine, current, watchedHere, markedHere, watched, settings) }
    // Not remembered: it is rebuilt on each composition so it sees the current item.
    val toggleWatched = toggleWatchedAction(item, watched, markedHere, watchedKeys, flash, current, status, settings)

    if (media != null) {
        // A one-slot array holding the media until an open succeeds. The leaving code is given the
        // same array, so it sees the slot replaced by OpenedMedia.
        val neverOpened = remember(media) { arrayOf(media) }
        DisposableEffect(media) { LeavingPlayerDisposable(media, neverOpened, engine, watchedHere, markedHere, watched, settings) }
        LaunchedEffect(media) { collectPreparing(current, phase) }
        LaunchedEffect(media) {
            // The media is wrapped in a fresh state holder just for this call.
            loadEpisodeSteps(item, episodeSteps, mutableStateOf(media))
        }
        // Keyed on the media and the attempt count: switching media or bumping attempt cancels a
        // running open and starts over.
        LaunchedEffect(media, attempt.intValue) {
            val openedAt = System.currentTimeMillis()
            setPhase(phase, Phase.Loading(s.playerOpeningVideo))
            // Reads and clears the reopen position in one step, so a later retry that sets none
            // uses the normal start.
            val again = reopenAt.value.also { reopenAt.value = null }
            // The start is chosen in order. A reopen position comes first. Otherwise the start is
            // 0 when the request asked for the beginning and this is still the requested item, so
            // an episode switched to later resumes normally. Otherwise it is the saved resume
            // point.
            val start = again ?: if (request.startFromBeginning && media.item.id == request.item.id) 0L else settings.resumeStartFor(media.item)
            startMs = start
            readBase = StreamReads.delivered.get()
            // Cancellation is rethrown, so an open that has been replaced ends quietly instead of
            // showing a failure. Any other exception fails the phase with its message, or with the
            // stock one.
            val data = try {
                media.open()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                setPhase(phase, Phase.Failed(e.message ?: s.playerMpvLoadingFailed))
                return@LaunchedEffect
            }
            val learnt = settings.learntLanguages.value.firstOrNull { it.key == seriesKeyOf(media.item) }
            val chosen = settings.trackPreferences.value
            // A subtitle pick learnt for the series comes first: its language shows whatever the mode, or none when it was off.
            val learntSubs = learnt?.takeIf { it.subtitlesOff || it.subtitleLanguage != null }
            // Series picks override the global ones field by field. A learnt audio language with
            // no subtitle pick leaves learntSubs null, so every subtitle setting, the mode
            // included, comes from the global preferences. A learnt "subtitles off" with no
            // language keeps the global language but turns subtitles off and sets the mode to
            // Always.
            engine.open(data, start, OpenPrefs(
                audioLanguage = learnt?.audioLanguage ?: chosen.audioLanguage,
                subtitleLanguage = learntSubs?.subtitleLanguage ?: chosen.subtitleLanguage,
                subtitlesOff = learntSubs?.subtitlesOff ?: chosen.subtitlesOff,
                subtitleMode = if (learntSubs != null) SubtitleMode.Always else chosen.mode,
            ))
            // Suspends, with no time limit, until the engine reports it opened or reports an
            // error; an error ends this attempt as failed.
            val opened = engine.state.first { it.opened || it.error != null }
            opened.error?.let { setPhase(phase, Phase.Failed(it)); return@LaunchedEffect }
            neverOpened[0] = OpenedMedia
            // Only a first open offers start-over. A reopen keeps its position without the offer,
            // and a start at 0 gives none.
            if (again == null) resumedFrom.value = start.takeIf { it > 0 }
            // Volume, mute, boost and downmix are applied after every open, so an engine switched
            // in, such as a receiver, plays with the same sound settings.
            engine.setVolumeBoost(settings.volumeBoost.value)
            engine.setVolume(prefs.now.volume)
            engine.setMuted(prefs.now.muted)
            engine.setDownmix(prefs.now.downmix)
            setPhase(phase, Phase.Playing)
            logOpenToPlaying(openedAt, media.item, engine)
        }
        // A checkpoint now and then, so a crash costs little of the place.
        LaunchedEffect(media) {
            // Loops until the effect ends with the media. A save happens only while the phase is
            // Playing and the engine is playing, so a paused video is not saved every 30 s.
            while (true) {
                delay(CHECKPOINT_MS)
                if (phase.value is Phase.Playing && engine.state.value.playing) {
                    saveResume(watchedHere, markedHere, engine, watched, settings, media, engine.state.value, false)
                }
            }
        }
    }
    // Errors reported during playback are handed, together with the phase, to
    // PlaybackFailureCollector for as long as this engine is in use.
    LaunchedEffect(engine) { PlaybackErrorFlow(engine.updates).collect(PlaybackFailureCollector(engine, phase)) }
    LaunchedEffect(engine) { settings.subtitleStyle.collect(SubtitleStyleApplier(engine)) }
    // Keyed on the ended flag, so it runs both when playback ends and when the flag resets. Only
    // the true case marks the item watched and, when autoplay is on and a next episode exists,
    // switches to that episode.
    LaunchedEffect(st.ended) {
        if (!st.ended || media == null) return@LaunchedEffect
        watchedHere += SettingsStore.progressKey(item.chatId, item.messageId)
        val next = episodes.next
        if (next != null && settings.autoplayNext.value) switch(next)
    }
    // The zoom is applied again when the video's width or the surface size changes, since both
    // decide how a zoom maps onto the picture.
    LaunchedEffect(st.videoWidth, videoBox.value) { reapplyZoom(zoom, engine, videoBox, status, flash) }
    // Each new message clears itself 1.2 s later; a newer message restarts the count.
    LaunchedEffect(flash.value) { if (flash.value != null) delay(1_200).also { flash.value = null } }
    // Picking another time restarts the full wait, and choosing off cancels it. When the wait runs
    // out, the video pauses, the timer goes back to off and a message says so.
    LaunchedEffect(sleepMinutes) {
        val minutes = sleepMinutes ?: return@LaunchedEffect
        delay(minutes * 60_000L)
        engine.pause()
        sleepMinutes = null
        flash.show(Flash.Kind.Text, s.playerSleepPaused)
    }
    // Only a pointer that really moves wakes the controls: Compose also sends moves with no motion.
    LaunchedEffect(idle) {
        // The idle tracker runs as a child of this effect, so it stops when a timeout change makes
        // a new tracker.
        launch { idle.run() }
        // When the pointer wakes, the activity time is refreshed and a key's quick hide is undone,
        // which reruns the hide timer below.
        snapshotFlow { idle.hidden }.collect { if (!it) { activity.longValue = System.currentTimeMillis(); quickHide.value = false } }
    }
    // Controls stay up for the timeout, and until the pointer rests that long; a key hides them at once.
    LaunchedEffect(activity.longValue, quickHide.value, timeout) {
        // A key press sets quickHide and lowers the controls at once, with no timer. Otherwise,
        // after the timeout the controls also wait for idle to report the pointer hidden. With a 3
        // 000 ms timeout and a pointer still moving at 5 s, they go only once it has rested.
        controlsUp.value = !quickHide.value
        if (quickHide.value) return@LaunchedEffect
        delay(timeout)
        snapshotFlow { idle.hidden }.first { it }
        controlsUp.value = false
    }
    var lockHint by remember { mutableStateOf(false) }
    // Each lock key stamps a new time and shows the hint for SHOW_MS; the starting value of 0
    // leaves the hint hidden.
    LaunchedEffect(unlockWanted.longValue) {
        lockHint = unlockWanted.longValue > 0
        delay(PlayerLock.SHOW_MS)
        lockHint = false
    }

    // Casting: a receiver that connects takes over from where the video is; losing it says so, and the
    // video comes back here, from where the receiver last said it was while this video played there.
    LaunchedEffect(castState.value) {
        when (val c = castState.value) {
            is DesktopCast.State.Connected -> if (engine.cast?.receiver !== c.receiver) {
                val cast = CastPlaybackEngine(c.receiver) { CastTitle(item.title, request.chatTitle) }
                reopenAt.value = engine.state.value.positionMs
                engine.switchTo(cast)
                attempt.intValue++
            }
            is DesktopCast.State.Lost -> {
                flash.show(Flash.Kind.Text, s.castLost(c.device.name))
                engine.cast?.let { cast ->
                    // The cast clock ran on since the receiver last answered; that is taken off.
                    val ranOnMs = if (cast.state.value.playing) (System.nanoTime() - cast.receiver.heardAtNanos) / 1_000_000 else 0
                    // When this side was not playing, reopenAt stays null and the reopen starts
                    // from the usual resume point.
                    reopenAt.value = (cast.positionMs - ranOnMs).takeIf { phase.value is Phase.Playing }
                    // The receiver can't be reached, so only this side of the session is dropped.
                    engine.switchTo(engine.local, tellReceiver = false)
                    // The lost receiver is forgotten, and the attempt bump then reopens the media
                    // on the local engine.
                    DesktopCast.forget()
                    attempt.intValue++
                }
            }
            is DesktopCast.State.Failed -> flash.show(Flash.Kind.Text, c.message)
            else -> Unit
        }
    }
    // Built once, it moves playback from the receiver back to the local engine through the same
    // reopen path.
    val playHereNow = remember { playHereAction(engine, castState, reopenAt, attempt) }
    // Ties the cast button's state to this screen's lifetime.
    DisposableEffect(Unit) { CastButtonDisposableEffect(castOpen) }
    // Closing the picker in any way ends the device search, as the cast button does.
    LaunchedEffect(castOpen.value) { if (!castOpen.value) DesktopCast.discovery.stop() }

    // Every speed change, whether from keys, the menu or a held press, shows its label briefly.
    fun setSpeed(speed: Float) {
        engine.setSpeed(speed)
        flash.show(Flash.Kind.Text, speedLabel(speed))
    }

    fun perform(action: PlayerAction) {
        when (action) {
            PlayerAction.Back -> onClose()
            PlayerAction.TogglePlay -> togglePlayNow()
            PlayerAction.Play -> engine.play()
            PlayerAction.Pause -> engine.pause()
            is PlayerAction.SeekBy -> {
                engine.seekBy(action.deltaMs)
                val kind = if (action.deltaMs < 0) Flash.Kind.SeekBack else Flash.Kind.SeekForward
                // Whole seconds by integer division: −10 000 ms shows "-10 s" as a back seek,
                // while 500 ms shows "+0 s".
                flash.show(kind, "%+d s".format(action.deltaMs / 1000))
            }
            // At the first or last episode there is no step, and the key does nothing.
            PlayerAction.NextEpisode -> episodes.next?.let(switch)
            PlayerAction.PreviousEpisode -> episodes.previous?.let(switch)
        }
    }

    fun screenshot() = scope.launch {
        // Named after the file, or after the title when the name is blank, at the position when
        // taken. The message gives the saved file's name or reports a failure.
        val file = captureScreenshotFile({ DesktopPaths.screenshotsDir }, item.fileName.ifBlank { item.title }, engine.state.value.positionMs, engine, true)
        flash.show(Flash.Kind.Text, file?.let { s.playerScreenshotSaved(it.name) } ?: s.playerScreenshotFailed)
    }

    fun runKey(key: PlayerKey) {
        // Any key lowers the controls at once and tells the idle tracker a key was used. Keys that
        // carry a PlayerAction go to perform; the rest are handled below.
        quickHide.value = true
        idle.keyed()
        key.action?.let { perform(it); return }
        val now = engine.state.value
        when (key) {
            // Volume up steps by 5 to at most 200 with boost on, or 100 without it, so 98 becomes
            // 100 without boost.
            PlayerKey.VolumeUp -> setVolumeNow((now.volume + 5).coerceAtMost(if (boost) 200 else 100))
            PlayerKey.VolumeDown -> setVolumeNow(now.volume - 5)
            PlayerKey.Mute -> toggleMuteNow()
            PlayerKey.Fullscreen -> shell.fullscreen = !shell.fullscreen
            PlayerKey.LeaveFullscreen -> shell.fullscreen = false
            PlayerKey.Screenshot -> screenshot()
            PlayerKey.Bookmark -> notePrompt = NotePrompt(null, now.positionMs)
            PlayerKey.GoToTime -> goToTime = true
            PlayerKey.FrameBack -> engine.frameStep(false)
            PlayerKey.FrameForward -> engine.frameStep(true)
            // Faster takes the next listed speed above the current one and stays at 2× past the
            // end; Slower does the same downward. From 1.1 they give 1.25 and 1.
            PlayerKey.Faster -> setSpeed(SPEEDS.firstOrNull { it > now.speed } ?: SPEEDS.last())
            PlayerKey.Slower -> setSpeed(SPEEDS.lastOrNull { it < now.speed } ?: SPEEDS.first())
            PlayerKey.NormalSpeed -> setSpeed(1f)
            PlayerKey.MiniPlayer -> toggleMini()
            else -> Unit
        }
    }

    fun lockKey(unlockKey: Boolean, down: Boolean) {
        // Any key while locked stamps the time so the hint shows. Only the unlock key counts:
        // pressing it starts a hold of HOLD_MS that unlocks, and letting go first cancels the
        // hold.
        unlockWanted.longValue = System.currentTimeMillis()
        if (!unlockKey) return
        if (!down) {
            unlockHold.value?.cancel()
            unlockHold.value = null
        } else if (unlockHold.value == null) {
            // Held key repeats arrive as more presses; only the first starts the hold.
            unlockHold.value = scope.launch {
                delay(PlayerLock.HOLD_MS)
                unlock()
            }
        }
    }

    fun onMenu(action: MenuAction) {
        // A snapshot of the engine state, read once per action, for the delay steps and the
        // bookmarks.
        val now = engine.state.value
        when (action) {
            is MenuAction.Do -> perform(action.action)
            is MenuAction.SwitchCopy -> switch(action.copy)
            is MenuAction.SwitchQuality -> item.qualities.firstOrNull { it.height == action.height }?.let {
                switch(item.copy(fileId = it.fileId, sizeBytes = it.sizeBytes))
            }
            is MenuAction.Track -> {
                // The track changes at once; its language is then learnt for the series in the
                // background.
                engine.selectTrack(action.type, action.track?.id)
                scope.launch { learnLanguage(settings, item, action) }
            }
            is MenuAction.Speed -> setSpeed(action.speed)
            is MenuAction.Shape -> engine.setScale(action.scale).also { scale = action.scale }
            // The new downmix state is saved to the preferences and sent to the engine.
            MenuAction.ToggleDownmix -> (!prefs.now.downmix).let { on -> prefs.update { it.copy(downmix = on) }; engine.setDownmix(on) }
            // The engine flips at once, while the saved setting is written in the background; the
            // boost flag here follows once the setting emits.
            MenuAction.ToggleVolumeBoost -> scope.launch { setVolumeBoost(settings, if (boost) "off" else "on") }.also { engine.setVolumeBoost(!boost) }
            MenuAction.ToggleNightMode -> engine.setNightMode(!night).also { night = !night }
            is MenuAction.Stereo -> engine.setStereo3d(action.stereo).also { stereo = action.stereo }
            is MenuAction.Sleep -> sleepMinutes = action.minutes
            is MenuAction.SubtitleDelay -> engine.setSubtitleDelay(now.delays.subtitleMs + action.direction * 100L)
            is MenuAction.AudioDelay -> engine.setAudioDelay(now.delays.audioMs + action.direction * 100L)
            is MenuAction.SubtitleLook -> scope.launch { settings.setSubtitleStyle(action.style) }
            MenuAction.StartOver -> jump(0L)
            // Stamping the time shows the lock hint at once.
            MenuAction.LockScreen -> {
                screenLocked.value = true
                unlockWanted.longValue = System.currentTimeMillis()
            }
            MenuAction.ToggleIgnoreClicks -> ignoreClicks = !ignoreClicks
            MenuAction.CopyLink -> scope.launch {
                // A link lookup that fails counts as no link, and the message says which of the
                // two happened.
                val link = runCatching { media?.messageLink() }.getOrNull()
                link?.let { Toolkit.getDefaultToolkit().systemClipboard.setContents(StringSelection(it), null) }
                flash.show(Flash.Kind.Text, if (link != null) s.commonLinkCopied else s.commonNoLinks)
            }
            MenuAction.Details -> details = true
            MenuAction.ToggleWatched -> toggleWatched(item)
            MenuAction.LoadSubtitleFile -> scope.launch { pickSubtitleFile(s, engine, phase, flash, focus) }
            MenuAction.AddBookmark -> notePrompt = NotePrompt(null, now.positionMs)
            is MenuAction.JumpTo -> jump(action.bookmark.positionMs)
            is MenuAction.JumpToChapter -> jump(action.startMs)
            is MenuAction.EditBookmark -> notePrompt = NotePrompt(action.bookmark, action.bookmark.positionMs)
            is MenuAction.DeleteBookmark -> scope.launch { shell.bookmarks?.delete(action.bookmark) }
            // Offered by other screens, or once online subtitles are set up.
            MenuAction.SearchOnline, MenuAction.SearchMsone -> subtitlesOnline = action == MenuAction.SearchMsone
            // Only a message with fromTelegram set whose file is savable is queued; otherwise the
            // message shows the text that m.download() returns.
            MenuAction.Download -> media?.let { m ->
                val ok = m.fromTelegram && m.savable.value
                if (ok) OfflineDownloads.start(shell.downloads, item, request.chatTitle)
                flash.show(Flash.Kind.Text, if (ok) s.downloadsQueued(1) else m.download())
            }
            // The saved record for this message may be absent; openDownloadedFile gets it either
            // way and reports through the flash.
            MenuAction.OpenElsewhere -> scope.launch {
                val record = settings.downloadsNow().firstOrNull { it.chatId == item.chatId && it.messageId == item.messageId }
                openDownloadedFile(record, item, { flash.show(Flash.Kind.Text, it) }, s)
            }
            MenuAction.Shortcuts -> shortcuts = true
        }
        // Steps, style changes and bookmark edits keep the menu; any other choice is done with it.
        val keep = action is MenuAction.SubtitleDelay || action is MenuAction.AudioDelay || action is MenuAction.SubtitleLook
        // Besides the three in keep, only DeleteBookmark leaves the menu open, so the list stays
        // up for more deletions. Editing a bookmark or, for example, picking a speed closes the
        // menu.
        if (!keep && action !is MenuAction.DeleteBookmark) menu = null
    }

    // ---- keys ----
    val keyContext by rememberUpdatedState(KeyContext(shell.fullscreen, st.speed == 1f, tv = BigScreen.on))
    // The local functions are rebuilt on each composition; these updated states let the key
    // router, built once below, call the newest versions.
    val runKeyNow by rememberUpdatedState(::runKey)
    val performNow by rememberUpdatedState(::perform)
    val lockKeyNow by rememberUpdatedState(::lockKey)
    // While a dialog is open, the route treats keys as typing.
    val dialogOpen by rememberUpdatedState(notePrompt != null || goToTime || details || shortcuts)
    val menuOpen by rememberUpdatedState(menu != null || castOpen.value || showEpisodes.value)
    // A control of the player, not the player itself, holds the focus: the keys are that control's.
    var controlFocused by remember { mutableStateOf(false) }
    // Built once, it reads the context, the lock state and the handlers through these getters, so
    // it always sees current values.
    val keys = remember { PlayerKeys({ keyContext }, { screenLocked.value }, { u, d -> lockKeyNow(u, d) }, { performNow(it) }, { runKeyNow(it) }) }
    val playerKeyNow = remember { mutableStateOf<KFunction<Boolean>>(keys::onKey) }
    val route = remember {
        // focusInside is true while a menu, the cast picker or the episode rail is open, or while
        // a control holds the focus.
        PlayerKeyRoute.Route(PlayerKeyDispatch(playerKeyNow), focusInside = { menuOpen || controlFocused }, typing = { dialogOpen }, refocus = { refocus(focus) })
    }
    // Leaving the screen unregisters the route, stops playback and restores the main window from
    // the mini player.
    DisposableEffect(route) {
        PlayerKeyRoute.open(route)
        onDispose {
            PlayerKeyRoute.close(route)
            engine.stop()
            mini?.leave()
        }
    }
    LaunchedEffect(Unit) { refocus(focus) }
    // The rail has its own back handler; the next handler closes the menu and the cast picker and
    // stops the device search.
    BackHandler(enabled = showEpisodes.value, onBack = closeEpisodesNow)
    BackHandler(enabled = menu != null || castOpen.value) {
        menu = null
        castOpen.value = false
        DesktopCast.discovery.stop()
    }

    // ---- the screen ----
    val playing = phase.value is Phase.Playing
    // The controls never show while loading, failed or locked. While playing, they stay up if the
    // timer keeps them, the video is paused, a menu, picker or rail is open, or a control has the
    // focus. A paused video therefore keeps them past the timeout.
    val showControls = playing && !screenLocked.value && (controlsUp.value || !st.playing || menu != null || castOpen.value || showEpisodes.value || controlFocused)
    val doubleTapPending = remember { mutableStateOf<Job?>(null) }
    var speedBeforeHold by remember { mutableStateOf(1f) }
    // The gesture loop below starts only once, so it reads these handlers through updated states
    // to see the current lock, zoom and menu.
    val panNow = rememberUpdatedState { zoom.value.zoomed && !screenLocked.value }
    val onPan = rememberUpdatedState<(Offset) -> Unit> {
        applyZoom(engine, videoBox, status, zoom, flash, zoom.value.pannedBy(it.x, it.y, videoBox.value), false)
    }
    val onRightClick = rememberUpdatedState<(Offset) -> Unit> { if (!screenLocked.value) menu = MenuAt(MenuPage.Main, MenuAt.Anchor.Cursor, it) }
    val onMouseBack = rememberUpdatedState { if (!screenLocked.value) onClose() }
    val onDoubleTap = rememberUpdatedState { if (!screenLocked.value) shell.fullscreen = !shell.fullscreen }
    // Pressing saves the current speed and plays at the hold speed; letting go restores the saved
    // speed. At 1.25× with a 2× hold, release goes back to 1.25×.
    val onHold = rememberUpdatedState<(Boolean) -> Unit> { held ->
        if (screenLocked.value || !playing) return@rememberUpdatedState
        if (held) speedBeforeHold = engine.state.value.speed
        setSpeed(if (held) holdSpeed else speedBeforeHold)
    }
    // A click first closes an open menu or picker. Only when none is open, the screen is unlocked
    // and clicks are not ignored does it toggle play.
    val onSingleClick = rememberUpdatedState {
        if (menu != null || castOpen.value) {
            menu = null
            castOpen.value = false
        } else if (!screenLocked.value && !ignoreClicks) togglePlayNow()
    }

    // The outer box is the player's own focus target; controlFocused is true when the focus is
    // inside the box but not on the box itself.
    Box(
        Modifier.fillMaxSize().background(Color(0xFF0B0C0E))
            .onFocusChanged { controlFocused = it.hasFocus && !it.isFocused }
            // On a TV the remote's up and down bring the controls up and move the focus into them.
            .onKeyEvent { ev ->
                val arrow = ev.key == Key.DirectionUp || ev.key == Key.DirectionDown
                // The event is left to others when not on a TV, for any other key, on key up, when
                // a control already has the focus, or before playing starts.
                if (!BigScreen.on || !arrow || ev.type != KeyEventType.KeyDown || controlFocused || !playing) return@onKeyEvent false
                // Wakes the controls by setting a fresh activity time and clearing the quick hide.
                activity.longValue = System.currentTimeMillis()
                quickHide.value = false
                // The controls come up over the next frames; the focus goes in once they are there.
                scope.launch { repeat(10) { withFrameNanos { }; if (focusManager.moveFocus(FocusDirection.Enter)) return@launch } }
                true
            }
            // The arrows move along the controls and a menu's entries while one of them has the focus.
            .arrowsMoveFocus()
            .focusRequester(focus).focusable()
            .pointerHoverIcon(if (showControls || !playing) PointerIcon.Default else NoCursor)
            .onPointerEvent(PointerEventType.Move) { idle.moved(it.changes.first().position) }
            .subtitleDropTarget(LoadSubtitleAction(engine, phase, flash)) { flash.show(Flash.Kind.Text, it) },
    ) {
        // The video surface: the renderer draws nothing here, so the title and the clock stand in.
        Box(
            Modifier.fillMaxSize().onSizeChanged { videoBox.value = it }
                .onPointerEvent(PointerEventType.Scroll) { e ->
                    if (screenLocked.value || !playing) return@onPointerEvent
                    // Wheel up (negative dy) zooms in, seeks forward or raises the volume; wheel
                    // down does the opposite. With Ctrl, each notch zooms by a factor of 1.1, so
                    // two notches up from 1 give 1.21. Without Ctrl, the preference chooses
                    // between 5 s seeks and 5-point volume steps, clamped to 0 and 100, or 200
                    // with boost.
                    val dy = e.changes.first().scrollDelta.y
                    when {
                        e.keyboardModifiers.isCtrlPressed ->
                            applyZoom(engine, videoBox, status, zoom, flash, zoom.value.copy(zoom = zoom.value.zoom * if (dy < 0) 1.1 else 1 / 1.1), true)
                        prefs.now.wheelSeeks -> perform(PlayerAction.SeekBy(if (dy < 0) 5_000L else -5_000L))
                        else -> setVolumeNow((engine.state.value.volume + if (dy < 0) 5 else -5).coerceIn(0, if (boost) 200 else 100))
                    }
                }
                .pointerInput(Unit) {
                    awaitPointerEventScope {
                        // Every pointer press on the video goes through this one loop, which tells
                        // apart clicks, double clicks, holds, right clicks, the back button and
                        // drags for panning.
                        videoGestureLoop(scope, panNow, onPan, onRightClick, onMouseBack, doubleTapPending, onDoubleTap, onHold, onSingleClick)
                    }
                },
            contentAlignment = Alignment.Center,
        ) {
            if (playing) {
                Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(item.title, color = Color.White.copy(alpha = 0.8f), style = MaterialTheme.typography.titleLarge)
                    Text(SeekMath.clock(st.positionMs), color = Color.White.copy(alpha = 0.55f), fontSize = 40.sp)
                }
            }
        }
        if (showControls) {
            // The title joins the episode tag when there is one, as "title · tag". The cast button
            // toggles the picker and starts or stops the device search with it.
            TopBar(listOfNotNull(item.title, episodes.tag).joinToString(" · "), request.chatTitle, engine.cast != null, onClose, toggleMini) { castOpen.value = !castOpen.value; if (castOpen.value) DesktopCast.discovery.start() else DesktopCast.discovery.stop() }
            // Loaded per item; a failure leaves no storyboard, and a loaded one is warmed at once.
            val storyboard by produceState<DesktopStoryboard?>(null, item.id) {
                value = runCatching { StoryboardFiles.of(item) }.getOrNull()?.let { DesktopStoryboard(it, { engine.state.value.durationMs }) }
                value?.warm()
            }
            val frames = remember(engine) { FrameSource({ engine.state.value.durationMs }, FramePreviewAction(engine)) }
            // In the mini window, the control bar and the offers are left out; the top bar still
            // shows.
            if (!miniOn) CompositionLocalProvider(
                LocalStoryboard provides storyboard,
                LocalFrameSource provides frames,
                LocalSeekCover provides SeekCover(item.thumbnailFileId, item.miniThumbnail),
            ) {
                // Pressing a menu button for the page already open closes that page instead.
                ControlBar(
                    st, boost, episodes, marks.isNotEmpty(),
                    onEpisodes = { showEpisodes.value = true },
                    onSeek = jump,
                    onAction = ::perform,
                    onVolume = setVolumeNow,
                    onMute = toggleMuteNow,
                    onMenu = { page, anchor -> menu = if (menu?.page == page) null else MenuAt(page, anchor) },
                    onBookmark = { notePrompt = NotePrompt(null, engine.state.value.positionMs) },
                    onScreenshot = { screenshot() },
                    fullscreen = shell.fullscreen,
                    onFullscreen = { shell.fullscreen = !shell.fullscreen },
                )
            }
            if (!miniOn) Offers(resumedFrom, undoOffer, jump)
        }
        flash.value?.let { f ->
            Text(
                f.text,
                Modifier.align(Alignment.Center).background(Color.Black.copy(alpha = 0.6f), RoundedCornerShape(8.dp)).padding(16.dp, 10.dp),
                color = Color.White, fontSize = 20.sp,
            )
        }
        // Finds the first segment that holds the position, with its start included and its end
        // excluded; clicking the offer jumps to the segment's end.
        skips.firstOrNull { playing && st.positionMs in it.startMs until it.endMs }?.let { segment ->
            Surface(
                Modifier.align(Alignment.BottomEnd).padding(end = 16.dp, bottom = 104.dp).clickable { jump(segment.endMs) },
                shape = RoundedCornerShape(8.dp), color = Color.Black.copy(alpha = 0.7f), contentColor = Color.White,
            ) { Text(skipLabel(segment.kind, s), Modifier.padding(16.dp, 10.dp)) }
        }
        if (showEpisodes.value) EpisodeRail(item, shell, onPlay = { closeEpisodesNow(); switch(it) }, onClose = closeEpisodesNow)
        // The hint shows only while locked and within SHOW_MS of the last key.
        if (screenLocked.value && lockHint) {
            Text(s.playerLocked, Modifier.align(Alignment.TopCenter).padding(top = 32.dp), color = Color.White)
        }
        // MenuFacts are rebuilt from the current state on every composition, so the menu's ticks
        // follow changes at once. The playing quality is the height of the quality whose file is
        // playing, or 0 when there is none.
        menu?.let { at ->
            PlayerMenu(
                at,
                MenuFacts(
                    st, tracks, marks,
                    PlayerCopies(item.versions, item.id, item.qualities, item.qualities.firstOrNull { it.fileId == item.fileId }?.height ?: 0),
                    scale, prefs.now.downmix, boost, night, stereo, sleepMinutes,
                    SettingsStore.progressKey(item.chatId, item.messageId) in watchedKeys.value, ignoreClicks,
                    settings.subtitleStyle.collectAsState().value,
                    // As the detail pane offers it (DetailActions): a saved copy, or the whole file here from a chat that allows saving.
                    settings.downloadHistory.collectAsState().value.any { it.chatId == item.chatId && it.messageId == item.messageId } ||
                        ((downloaded >= 1f || item.onDevice) && item.canBeSaved),
                ),
                onPage = { page -> menu = page?.let { at.copy(page = it) } },
                onAction = ::onMenu,
            )
        }
        // A true value asks for the msone search; the target is built from the current media only
        // when the panel asks for it.
        subtitlesOnline?.let { msone ->
            OnlineSubtitlesPanel(
                target = { media?.let { buildSubtitleTarget(item, mutableStateOf(it)) } },
                onLoaded = { file, _ -> loadSubtitle(engine, phase, flash, file.path) },
                onClose = { subtitlesOnline = null; refocus(focus) },
                onPickFile = { subtitlesOnline = null; scope.launch { pickSubtitleFile(s, engine, phase, flash, focus) } },
                msone = msone,
            )
        }
        // Picking a device only closes the picker; the switch happens when the cast state reports
        // Connected.
        if (castOpen.value) CastPicker(engine.cast != null, onPlayHere = { playHereNow(); castOpen.value = false }, onPicked = { castOpen.value = false })
        // A streamed video may open again once its whole file is here; until then a lighter quality
        // or copy (the smallest under this one, as the Copies page lists them) may play instead.
        val streamed = (media as? TelegramPlayerMedia)?.takeIf { !it.isDownload }
        // Only a streamed TelegramPlayerMedia offers this: it marks the media to fetch the whole
        // file first, then retries. For anything else, the result is null.
        fun downloadFirst(retry: () -> Unit): (() -> Unit)? = streamed?.let { m -> { m.wholeFirst = true; retry() } }
        // Offers the smallest quality under the current size, or else the smallest copy under it;
        // a size of 0 never counts. For a 2 GB file with qualities of 700 MB and 1.2 GB, the 700
        // MB one is offered.
        val lighter = item.qualities.filter { it.sizeBytes in 1 until item.sizeBytes }.minByOrNull { it.sizeBytes }
            ?.let { q -> q.label to { onMenu(MenuAction.SwitchQuality(q.height)) } }
            ?: item.versions.filter { it.sizeBytes in 1 until item.sizeBytes }.minByOrNull { it.sizeBytes }
                ?.let { c -> c.qualityTags.joinToString(" ").ifBlank { c.fileName.ifBlank { c.title } } to { onMenu(MenuAction.SwitchCopy(c)) } }
        if (playing) {
            // A stall's retry reopens at the current position. The buffering flag counts only on
            // the local engine.
            val retry: () -> Unit = { reopenAt.value = engine.state.value.positionMs; attempt.intValue++ }
            PlaybackStall(
                st.buffering && engine.cast == null, { engine.state.value.bufferedMs }, downloaded,
                onRetry = retry, onDownloadFirst = downloadFirst(retry), onBack = onClose, lighter = lighter,
            )
        }
        // The loader is always composed and follows the phase. Its retry sets no position, so it
        // starts from the usual resume point.
        LoaderSheet(
            phase.value, item, downloaded, { engine.state.value.bufferedMs }, media?.isDownload ?: false, onClose,
            onRetry = { attempt.intValue++ },
            onDownloadFirst = downloadFirst { attempt.intValue++ },
            lighter = lighter,
            signals = { OpeningProgress.Signals(StreamReads.delivered.get() - readBase, engine.state.value.opened) },
            startMs = startMs,
        )
        (phase.value as? Phase.Failed)?.let { failed ->
            Column(
                Modifier.align(Alignment.Center).widthIn(max = 520.dp).padding(32.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Text(s.playerFailedTitle, style = MaterialTheme.typography.headlineSmall, color = Color.White)
                Text(failed.message, color = Color.White.copy(alpha = 0.8f))
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    // Try again reruns the open through the attempt counter.
                    Button({ attempt.intValue++ }) { Text(s.commonTryAgain) }
                    TextButton(onClose) { Text(s.playerGoBack, color = Color.White) }
                }
            }
        }
    }

    // The dialog closes as soon as the note is saved. The bookmark is written in the background,
    // and only when a store exists.
    notePrompt?.let { prompt ->
        BookmarkNoteDialog(
            prompt,
            onSave = { note ->
                shell.bookmarks?.let { store -> scope.launch { saveBookmark(store, item, prompt, note) } }
                notePrompt = null
            },
            onDismiss = { notePrompt = null },
        )
    }
    if (goToTime) {
        // A chosen time goes through the same jump as the other seeks, and then the dialog closes.
        GoToTimeDialog(st.durationMs, st.positionMs, onGo = { jump(it); goToTime = false }, onDismiss = { goToTime = false })
    }
    if (details) {
        TmAlertDialog(
            onDismiss = { details = false },
            confirmButton = { TextButton({ details = false }) { Text(s.commonClose) } },
            title = { Text(s.detailOpenDetails) },
        ) {
            // One line for each name and value the engine reports.
            Column { engine.details().forEach { (name, value) -> Text("$name: $value", fontSize = 13.sp) } }
        }
    }
    if (shortcuts) ShortcutsSheet { shortcuts = false }
}

/** The top of the controls: back, what plays and where from, the cast button and the time of day. */
@Composable
private fun BoxScope.TopBar(title: String, chatTitle: String, casting: Boolean, onBack: () -> Unit, onMini: () -> Unit, onCast: () -> Unit) {
    val s = localStrings.current
    Row(
        Modifier.align(Alignment.TopStart).fillMaxWidth().then(KeepTaps).background(Color.Black.copy(alpha = 0.45f)).padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        OverlayButton(TmIcons.arrowBack, s.playerBackHint, onBack)
        Column(Modifier.weight(1f)) {
            Text(title, color = Color.White, maxLines = 1, overflow = TextOverflow.Ellipsis)
            if (chatTitle.isNotBlank()) Text(chatTitle, color = Color.White.copy(alpha = 0.6f), fontSize = 13.sp, maxLines = 1)
        }
        // The time of day moves on while the bar shows, a minute at a time.
        val now by produceState(LocalTime.now()) { while (true) { delay(60_000L - LocalTime.now().second * 1000L); value = LocalTime.now() } }
        // The time is refreshed near the start of each minute: at 10:15:42 the wait is 18 s, after
        // which the shown HH:mm is read again.
        Text(now.format(DateTimeFormatter.ofPattern("HH:mm")), color = Color.White.copy(alpha = 0.8f))
        OverlayButton(Icons.Filled.PictureInPictureAlt, s.playerMiniPlayer, onMini)
        OverlayButton(if (casting) Icons.Filled.CastConnected else Icons.Filled.Cast, s.playerCast, onCast)
    }
}

/** The bottom of the controls: the seek bar over the transport, volume and the menus' buttons. */
@Composable
private fun BoxScope.ControlBar(
    st: PlaybackStatus,
    boost: Boolean,
    episodes: EpisodeSteps,
    hasBookmarks: Boolean,
    onEpisodes: () -> Unit,
    onSeek: (Long) -> Unit,
    onAction: (PlayerAction) -> Unit,
    onVolume: (Int) -> Unit,
    onMute: () -> Unit,
    onMenu: (MenuPage, MenuAt.Anchor) -> Unit,
    onBookmark: () -> Unit,
    onScreenshot: () -> Unit,
    fullscreen: Boolean,
    onFullscreen: () -> Unit,
) {
    val s = localStrings.current
    Column(Modifier.align(Alignment.BottomStart).fillMaxWidth().then(KeepTaps).background(Color.Black.copy(alpha = 0.5f)).padding(12.dp, 8.dp)) {
        SeekBar(st, onSeek)
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            if (episodes.previous != null) OverlayButton(Icons.Filled.SkipPrevious, s.playerPreviousEpisode) { onAction(PlayerAction.PreviousEpisode) }
            OverlayButton(if (st.playing) Icons.Filled.Pause else Icons.Filled.PlayArrow, if (st.playing) s.playerPause else s.commonPlay) {
                onAction(PlayerAction.TogglePlay)
            }
            if (episodes.next != null) OverlayButton(Icons.Filled.SkipNext, s.playerNextEpisode) { onAction(PlayerAction.NextEpisode) }
            if (episodes.tag != null) OverlayButton(TmIcons.episodes, s.playerEpisodes, onEpisodes)
            OverlayButton(if (st.muted) Icons.AutoMirrored.Filled.VolumeOff else Icons.AutoMirrored.Filled.VolumeUp, if (st.muted) s.playerUnmute else s.playerMute, onMute)
            // Shows 0 while muted. The range reaches 200 only with boost, and a drag sends whole
            // volume points.
            Slider(
                if (st.muted) 0f else st.volume.toFloat(), { onVolume(it.toInt()) }, Modifier.width(110.dp),
                valueRange = 0f..(if (boost) 200f else 100f),
                colors = SliderDefaults.colors(thumbColor = Color.White, activeTrackColor = Color.White),
            )
            Text("${SeekMath.clock(st.positionMs)} / ${SeekMath.clock(st.durationMs)}", color = Color.White, fontSize = 13.sp)
            Spacer(Modifier.weight(1f))
            // The speed button shows the current speed, for example "1.25×".
            TextButton({ onMenu(MenuPage.Speed, MenuAt.Anchor.Speed) }) { Text(speedLabel(st.speed), color = Color.White) }
            OverlayButton(Icons.Filled.Subtitles, s.playerMenuSubtitles) { onMenu(MenuPage.Subtitles, MenuAt.Anchor.Subtitles) }
            OverlayButton(TmIcons.audio, s.playerMenuAudio) { onMenu(MenuPage.Audio, MenuAt.Anchor.Audio) }
            OverlayButton(Icons.Filled.BookmarkAdd, s.playerBookmarkSave, onBookmark)
            // Bookmarks get their own button only when there are some; otherwise they are reached
            // through the main menu.
            if (hasBookmarks) TextButton({ onMenu(MenuPage.Bookmarks, MenuAt.Anchor.Overflow) }) { Text(s.playerMenuBookmarks, color = Color.White) }
            OverlayButton(Icons.Filled.PhotoCamera, s.playerScreenshot, onScreenshot)
            OverlayButton(Icons.Filled.MoreVert, s.commonMore) { onMenu(MenuPage.Main, MenuAt.Anchor.Overflow) }
            OverlayButton(if (fullscreen) Icons.Filled.FullscreenExit else Icons.Filled.Fullscreen, if (fullscreen) s.playerExitFullscreen else s.playerFullscreen, onFullscreen)
        }
    }
}

/** The seek bar: what has played and what is buffered; hovering or dragging previews the place ([SeekPreview]). */
@OptIn(ExperimentalComposeUiApi::class)
@Composable
private fun SeekBar(st: PlaybackStatus, onSeek: (Long) -> Unit) {
    var width by remember { mutableStateOf(0f) }
    var hoverX by remember { mutableStateOf<Float?>(null) }
    var dragX by remember { mutableStateOf<Float?>(null) }
    val duration = st.durationMs
    // Maps a pointer x to a time: 100 px across a 400 px bar of a 3 600 000 ms video gives 900 000
    // ms. An x outside the bar clamps to its ends, and a zero width or duration gives 0.
    fun msAt(x: Float): Long = if (width <= 0f || duration <= 0) 0L else ((x / width).coerceIn(0f, 1f) * duration).toLong()
    Box(
        Modifier.fillMaxWidth().height(24.dp).onSizeChanged { width = it.width.toFloat() }
            .onPointerEvent(PointerEventType.Move) { hoverX = it.changes.first().position.x }
            .onPointerEvent(PointerEventType.Exit) { hoverX = null }
            .pointerInput(duration) { detectTapGestures { onSeek(msAt(it.x)) } }
            .pointerInput(duration) {
                // A drag seeks only when it ends. While it lasts, the bar and the preview follow
                // the drag, and a cancelled drag seeks nowhere.
                detectHorizontalDragGestures(
                    onDragStart = { dragX = it.x },
                    onDragEnd = { dragX?.let { onSeek(msAt(it)) }; dragX = null },
                    onDragCancel = { dragX = null },
                ) { change, _ -> dragX = change.position.x }
            },
        contentAlignment = Alignment.CenterStart,
    ) {
        // During a drag, the played part shows the drag's place, not the engine's.
        val shown = dragX?.let(::msAt) ?: st.positionMs
        Canvas(Modifier.fillMaxWidth().height(4.dp)) {
            // Gives a time's share of the bar, from 0 to 1; with an unknown duration, nothing is
            // drawn filled.
            fun share(ms: Long) = if (duration > 0) (ms.toFloat() / duration).coerceIn(0f, 1f) else 0f
            drawRect(Color.White.copy(alpha = 0.25f))
            drawRect(Color.White.copy(alpha = 0.45f), size = size.copy(width = size.width * share(st.bufferedMs)))
            drawRect(Color.White, size = size.copy(width = size.width * share(shown)))
        }
        (dragX ?: hoverX)?.let { x ->
            val ms = msAt(x)
            // The preview follows a drag first, and otherwise the hover.
            SeekPreview(SeekMath.clock(ms), ms, x, width, Modifier.align(Alignment.TopStart))
        }
    }
}

/** What the skip offer says for a segment of [kind]. */
private fun skipLabel(kind: SkipSegment.Kind, s: Messages): String = when (kind) {
    SkipSegment.Kind.Intro -> s.playerSkipIntro
    SkipSegment.Kind.Recap -> s.playerSkipRecap
    SkipSegment.Kind.Outro -> s.playerSkipCredits
}

/**
 * The episode rail: the series [item] belongs to, drawn by the series page's own [SeriesPanel]
 * beside the video, under the autoplay-next switch. Picking an episode plays it ([onPlay]).
 */
@Composable
private fun BoxScope.EpisodeRail(item: MediaItem, shell: ShellState, onPlay: (MediaItem) -> Unit, onClose: () -> Unit) {
    val s = localStrings.current
    val scope = rememberCoroutineScope()
    val autoplay by shell.settings.autoplayNext.collectAsState()
    // The item is arranged alone into shelf entries; when it does not form a series show, the rail
    // draws nothing.
    val shown = remember(item.id) { SeriesShelf.arrange(listOf(item)).filterIsInstance<ShelfEntry.Show>().firstOrNull()?.series } ?: return
    val series = rememberWholeSeries(shown)
    Surface(
        Modifier.align(Alignment.CenterEnd).fillMaxHeight().width(600.dp).then(KeepTaps),
        color = Color(0xFF1C1F24), contentColor = Color.White,
    ) {
        Column {
            Row(Modifier.padding(16.dp, 8.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(s.settingsAutoplay, Modifier.weight(1f))
                // The switch writes the setting in the background; the shown value follows the
                // settings flow.
                Switch(autoplay, { on -> scope.launch { SetAutoplayNextAction(shell.settings, on)(this) } })
            }
            SeriesPanel(
                series, rememberSeriesWatch(shell), onPlay, Modifier.weight(1f), PaddingValues(12.dp, 0.dp),
                seasonPicker = { selected, pick -> SeasonDropdown(series.seasons, selected, pick) }, onClose = onClose,
            )
        }
    }
}

/** The offers after an open or a long jump: go back to the start, or to where the jump left from. */
@Composable
private fun BoxScope.Offers(resumedFrom: MutableState<Long?>, undoOffer: MutableState<SeekUndo.Offer?>, jump: (Long) -> Unit) {
    val s = localStrings.current
    val resumed = resumedFrom.value
    val undo = undoOffer.value
    // An undo offer wins over the resume offer; the resume offer jumps to 0.
    val (label, target) = when {
        undo != null -> s.playerBackTo(SeekMath.clock(undo.backToMs)) to undo.backToMs
        resumed != null -> "${s.playerResumedFrom(SeekMath.clock(resumed))} · ${s.playerStartOver}" to 0L
        else -> return
    }
    Surface(
        Modifier.align(Alignment.BottomStart).padding(start = 16.dp, bottom = 104.dp).clickable { jump(target) },
        shape = RoundedCornerShape(8.dp), color = Color.Black.copy(alpha = 0.7f), contentColor = Color.White,
    ) { Text(label, Modifier.padding(12.dp, 8.dp)) }
}

/**
 * The receivers found on the network; picking one connects to it ([DesktopCast.connect]) and closes
 * the picker, and the player moves there once it is connected. While [casting], the video can come back here.
 */
@Composable
private fun BoxScope.CastPicker(casting: Boolean, onPlayHere: () -> Unit, onPicked: () -> Unit) {
    val s = localStrings.current
    val devices by DesktopCast.discovery.devices.collectAsState()
    val searching by DesktopCast.discovery.searching.collectAsState()
    Surface(
        Modifier.align(Alignment.TopEnd).padding(top = 72.dp, end = 16.dp).widthIn(min = 260.dp, max = 340.dp),
        shape = RoundedCornerShape(12.dp), color = Color(0xF01C1F24), contentColor = Color.White,
    ) {
        Column(Modifier.padding(vertical = 8.dp)) {
            Text(s.playerCast, Modifier.padding(16.dp, 8.dp), style = MaterialTheme.typography.titleSmall)
            // The video can be brought back here only while casting.
            if (casting) CastRow(s.castPlayHere, "", onPlayHere)
            // Connecting also closes the picker; the player moves over once the connection is
            // reported.
            devices.forEach { device -> CastRow(device.name, device.model) { DesktopCast.connect(device); onPicked() } }
            // With no devices, the text says whether the search is still running.
            if (devices.isEmpty()) {
                Text(if (searching) s.castSearching else s.castNoDevices, Modifier.padding(16.dp, 8.dp), color = Color.White.copy(alpha = 0.7f))
            }
        }
    }
}

@Composable
private fun CastRow(name: String, detail: String, onClick: () -> Unit) {
    Column(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(16.dp, 8.dp)) {
        Text(name, fontSize = 14.sp)
        // The model line shows only when there is a model to show.
        if (detail.isNotBlank()) Text(detail, color = Color.White.copy(alpha = 0.6f), fontSize = 12.sp)
    }
}
