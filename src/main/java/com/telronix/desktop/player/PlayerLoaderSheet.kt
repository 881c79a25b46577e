/*
 * Draws the overlays shown while a video opens or rebuffers, and the panel offered when loading
 * stops making progress. LoaderSheet and PlaybackStall each run a coroutine that polls every
 * TICK_MS. It reads the downloaded fraction, the buffered milliseconds and, for LoaderSheet, the
 * read signals, and records when any of them last moved. OpeningStall turns that time into a
 * one-off Td.nudgeForStream call and a stalled flag. While the flag holds, StalledPanel is shown.
 * Pressing its retry button bumps a tries counter, which restarts the polling effect and clears
 * the flag.
 */
package com.telronix.desktop.player

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.telronix.data.MediaItem
import com.telronix.data.OpeningStall
import com.telronix.data.Td
import com.telronix.data.Thumbnails
import com.telronix.i18n.Messages
import com.telronix.player.LineSpeed
import com.telronix.player.OpeningProgress
import com.telronix.player.SpeedMeter
import com.telronix.ui.i18n.localStrings
import com.telronix.ui.icons.TmIcons
import com.telronix.ui.player.PlayerLoader
import com.telronix.ui.player.rememberLoaderContent

import kotlinx.coroutines.delay

/**
 * Grace period after polling starts before any speed or slow-connection note may appear.
 */
private const val SLOW_MS = 2_000L

/**
 * Polling interval of both watch loops; the speed meters and stall checks only advance this often.
 */
private const val TICK_MS = 250L

/**
 * Parameters are read through rememberUpdatedState below, so the long-running loop always sees the
 * latest callbacks and values without restarting.
 */
@Composable
fun BoxScope.LoaderSheet(
    phase: Phase,
    item: MediaItem,
    downloaded: Float?,
    bufferedMs: () -> Long,
    isDownload: Boolean,
    onBack: () -> Unit,
    thumbnailOverride: ImageBitmap? = null,
    onRetry: (() -> Unit)? = null,
    onDownloadFirst: (() -> Unit)? = null,
    stalledOverride: Boolean? = null,
    lighter: Pair<String, () -> Unit>? = null,
    speedNotes: Boolean = true,
    signals: (() -> OpeningProgress.Signals)? = null,
    startMs: Long = 0L,
) {
    val s: Messages = localStrings.current
    val loading = phase as? Phase.Loading
    // Keeps the most recent Loading phase in a plain array, which does not trigger recomposition,
    // so the fade-out can still show the last message after phase changes.
    val last = remember { arrayOfNulls<Phase.Loading>(1) }
    if (loading != null) last[0] = loading
    // Until some Loading phase has been seen, nothing is drawn at all.
    val shown = last[0] ?: return
    // Starts from thumbnailOverride and only fetches when there is no override and a positive file
    // id; failures are swallowed and leave the value null.
    val thumbnail by produceState(thumbnailOverride, item.thumbnailFileId) {
        if (value == null && item.thumbnailFileId > 0) {
            val image = runCatching { Thumbnails.full(item.thumbnailFileId) }.getOrNull()
            // Keeps only landscape images: 1280x720 gives 1.78 and is used, while 720x720 gives
            // 1.0 and is dropped; the height check avoids dividing by zero.
            if (image != null && image.height > 0 && image.width.toFloat() / image.height >= 1.3f) {
                value = image
            }
        }
    }

    // Both meters and all opening state are keyed on fileId, so switching to another file starts
    // from zero.
    val meter = remember(item.fileId) { SpeedMeter() }
    val readMeter = remember(item.fileId) { SpeedMeter() }
    var note by remember(item.fileId) { mutableStateOf<String?>(null) }
    val downloadedNow by rememberUpdatedState(downloaded)
    val downloadMode by rememberUpdatedState(isDownload)
    val dataState by rememberUpdatedState(bufferedMs)
    val readState by rememberUpdatedState(signals)
    val resuming by rememberUpdatedState(startMs > 0L)
    var opening by remember(item.fileId) { mutableStateOf(OpeningProgress()) }
    var lineProgress by remember(item.fileId) { mutableStateOf(0f) }
    var stage by remember(item.fileId) { mutableStateOf(OpeningProgress.Stage.Connecting) }
    var stalled by remember(item.fileId) { mutableStateOf(false) }
    var tries by remember(item.fileId) { mutableStateOf(0) }
    // Restarts when the file changes, when loading starts or stops, and when retry bumps tries;
    // each restart clears stalled first.
    LaunchedEffect(item.fileId, loading != null, tries) {
        stalled = false
        if (loading == null) {
            // On leaving Loading, the bar gets the final value from opening.finish() instead of
            // the last polled one.
            lineProgress = opening.finish()
            return@LaunchedEffect
        }
        // A finished OpeningProgress is replaced so a second load of the same file starts again at
        // Connecting.
        if (opening.value >= 1f) {
            opening = OpeningProgress()
            lineProgress = 0f
            stage = OpeningProgress.Stage.Connecting
        }
        val started = System.currentTimeMillis()
        var lastMoved = started
        var lastDownloaded = downloadedNow
        var lastData = dataState()
        var lastRead = 0L
        var nudged = false
        readMeter.reset()
        while (true) {
            val now = System.currentTimeMillis()
            val read = readState?.invoke() ?: OpeningProgress.Signals()
            val data = dataState()
            // Any of three signals counts as movement: a changed download fraction, more buffered
            // media, or more bytes read; this timestamp drives both the nudge and the stall flag.
            if (downloadedNow != lastDownloaded || data > lastData || read.readBytes > lastRead) {
                lastMoved = now
                lastDownloaded = downloadedNow
                lastData = data
                lastRead = read.readBytes
            }
            opening.seeks = resuming
            lineProgress = opening.update(read, now)
            stage = opening.stage
            // The nudge fires at most once per effect run; a retry restarts the run and allows
            // another.
            if (!nudged && OpeningStall.nudgeDue((downloadedNow ?: 0f) >= 1f, lastMoved, now)) {
                nudged = true
                Td.nudgeForStream()
            }
            // A download counted as complete (fraction at least 1) is passed separately, so
            // OpeningStall can treat it differently from a partial one.
            stalled = OpeningStall.stalled(true, (downloadedNow ?: 0f) >= 1f, lastMoved, now)
            // Converts the fraction to bytes; with sizeBytes 100_000_000 and fraction 0.25 the
            // meter is sampled at 25_000_000.
            val downloadedBytes = downloadedNow?.let { (it * item.sizeBytes).toLong() }
            if (downloadedBytes != null) meter.sample(downloadedBytes, now)
            readMeter.sample(read.readBytes, now)
            // Uses the faster of the download and read rates, so either path alone is enough to
            // show progress.
            val rate = maxOf(meter.bytesPerSec, readMeter.bytesPerSec)
            // The line speed is recorded only while a partial download is active and moved on this
            // very tick, so idle ticks do not pull it down.
            if (downloadedNow != null && downloadedNow != 1f && now == lastMoved) {
                LineSpeed.note(meter.bytesPerSec)
            }
            // After 2 s, with a download still below 1, a rate of 8_192 B/s or more shows a rate
            // line and a lower rate shows the slow-connection title; e.g. 3 s in at 50_000 B/s
            // gives the rate line.
            note =
                when {
                    !speedNotes -> null

                    now - started > SLOW_MS && rate >= 8_192L && (downloadedNow ?: 0f) < 1f -> {
                        val speed = s.formatter.speed(rate)
                        val line = if (downloadMode) s.playerDownloadingRate(speed) else s.playerCachingRate(speed)
                        // A speed-limit line is appended under the rate when Td reports a limit
                        // right now.
                        if (Td.speedLimitedNow()) "$line\n${s.playerSpeedLimited}" else line
                    }
                    now - started > SLOW_MS && (downloadedNow ?: 0f) < 1f && rate < 8_192L -> s.connectSlowTitle
                    else -> null
                }
            delay(TICK_MS)
        }
    }

    // The resume text is built only for a positive start position; otherwise resumeClock is null
    // and cannot match.
    val resumeClock = if (startMs > 0L) SeekMath.clock(startMs) else null
    // Generic opening messages are swapped for stage-based words from the polling loop; any other
    // message is shown as given.
    val calm = shown.message == s.playerOpeningVideo ||
        shown.message == s.playerConnectingTelegram ||
        (resumeClock != null && shown.message == s.playerResumingFrom(resumeClock))
    val message = if (calm) OpeningProgress.wordsFor(stage, s, resumeClock) else shown.message
    // While the whole video is downloading, the bar follows the raw download fraction, not the
    // staged opening progress.
    val downloadingWhole = shown.message.startsWith(s.playerDownloadingWholeVideo)
    val displayed =
        if (downloadingWhole) {
            downloaded ?: 0f
        } else {
            lineProgress
        }
    // A non-null stalledOverride replaces the polled result entirely.
    val offerStall = stalledOverride ?: stalled
    // Appears at once (zero-length fade-in) and fades out over 250 ms; the remembered last phase
    // keeps content visible during that fade.
    AnimatedVisibility(
        visible = loading != null,
        modifier = Modifier.matchParentSize(),
        enter = fadeIn(tween(0), initialAlpha = 0f),
        exit = fadeOut(tween(250), targetAlpha = 0f),
    ) {
        BoxWithConstraints(Modifier.fillMaxSize()) {
            // The loader content is given the real pixel width so the thumbnail can be sized for
            // it.
            val widthPx = with(LocalDensity.current) { maxWidth.roundToPx() }
            val visuals =
                rememberLoaderContent(
                    fileName = item.fileName.ifBlank { item.title },
                    releaseCaption = item.caption,
                    videoTitle = item.title,
                    durationSeconds = item.durationSec,
                    thumbnail = thumbnail,
                    thumbnailWidthPx = widthPx,
                )
            PlayerLoader(content = visuals, progress = displayed, message = message, note = note)
            if (offerStall) {
                // Retry bumps tries before calling the caller, which restarts the watch loop and
                // hides the panel until a new stall is detected.
                StalledPanel(
                    onRetry = {
                        tries += 1
                        onRetry?.invoke()
                    },
                    onDownloadFirst = onDownloadFirst,
                    onBack = onBack,
                    lighter = lighter,
                )
            }

            Box(
                Modifier.align(Alignment.TopStart).padding(12.dp),
                contentAlignment = Alignment.TopStart,
            ) {
                // The back button is drawn last so it stays on top of the stall panel.
                OverlayButton(TmIcons.arrowBack, s.playerBackHint, onBack)
            }
        }
    }
}

/**
 * Mid-playback counterpart of the loader's stall detection; it watches only while buffering, has
 * no speed notes and shows the panel only while buffering and stalled.
 */
@Composable
fun BoxScope.PlaybackStall(
    buffering: Boolean,
    bufferedMs: () -> Long,
    downloaded: Float?,
    onRetry: () -> Unit,
    onDownloadFirst: (() -> Unit)?,
    onBack: () -> Unit,
    lighter: Pair<String, () -> Unit>? = null,
) {
    val downloadedNow by rememberUpdatedState(downloaded)
    val dataState by rememberUpdatedState(bufferedMs)
    var stalled by remember { mutableStateOf(false) }
    var tries by remember { mutableStateOf(0) }
    // The effect restarts whenever buffering flips or retry is pressed; when not buffering it just
    // clears stalled and ends.
    LaunchedEffect(buffering, tries) {
        stalled = false
        if (!buffering) return@LaunchedEffect
        var lastMoved = System.currentTimeMillis()
        var lastDownloaded = downloadedNow
        var lastData = dataState()
        var nudged = false
        while (true) {
            val now = System.currentTimeMillis()
            val data = dataState()
            // Read bytes are not tracked here; only the download fraction and buffered
            // milliseconds count as movement.
            if (downloadedNow != lastDownloaded || data > lastData) {
                lastMoved = now
                lastDownloaded = downloadedNow
                lastData = data
            }
            if (!nudged && OpeningStall.nudgeDue((downloadedNow ?: 0f) >= 1f, lastMoved, now)) {
                nudged = true
                Td.nudgeForStream()
            }
            stalled = OpeningStall.stalled(true, (downloadedNow ?: 0f) >= 1f, lastMoved, now)
            delay(TICK_MS)
        }
    }
    if (buffering && stalled) {
        StalledPanel(
            onRetry = {
                tries += 1
                onRetry()
            },
            onDownloadFirst = onDownloadFirst,
            onBack = onBack,
            midPlay = true,
            lighter = lighter,
        )
    }
}

@Composable
private fun BoxScope.StalledPanel(
    onRetry: () -> Unit,
    onDownloadFirst: (() -> Unit)?,
    onBack: () -> Unit,
    midPlay: Boolean = false,
    lighter: Pair<String, () -> Unit>? = null,
) {
    val s: Messages = localStrings.current
    // Collected as state so the reason text and the buttons update when Td.link changes while the
    // panel is open.
    val link by Td.link.collectAsState()
    val retry = remember { FocusRequester() }
    Box(
        Modifier.matchParentSize().background(Color.Black.copy(alpha = 0.72f)),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            Modifier.widthIn(max = 520.dp).padding(32.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                if (midPlay) s.playerStalledMidTitle else s.playerStalledTitle,
                style = MaterialTheme.typography.headlineSmall,
                color = Color.White,
                textAlign = TextAlign.Center,
            )
            Text(
                when (OpeningStall.reason(link)) {
                    OpeningStall.Reason.NoLine -> s.playerStalledNoLine
                    OpeningStall.Reason.Slow -> if (midPlay) s.playerStalledMidSlow else s.playerStalledSlow
                },
                color = Color.White.copy(alpha = 0.8f),
                textAlign = TextAlign.Center,
            )
            // The lighter hint and its button appear only for the Slow reason and only when the
            // caller supplied one.
            if (OpeningStall.reason(link) == OpeningStall.Reason.Slow && lighter != null) {
                Text(
                    s.playerLighterHint,
                    color = Color.White.copy(alpha = 0.65f),
                    textAlign = TextAlign.Center,
                )
            }
            if (onDownloadFirst != null) {
                Text(
                    s.playerStalledDownloadHint,
                    color = Color.White.copy(alpha = 0.65f),
                    textAlign = TextAlign.Center,
                )
            }
            Row(
                Modifier.padding(top = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top,
            ) {
                Button(onClick = onRetry, modifier = Modifier.focusRequester(retry)) {
                    Text(s.commonTryAgain)
                }
                if (OpeningStall.reason(link) == OpeningStall.Reason.Slow && lighter != null) {
                    // The pair's first value is the button label and its second value is the
                    // action.
                    OutlinedButton(onClick = lighter.second) { Text(lighter.first, color = Color.White) }
                }
                if (onDownloadFirst != null) {
                    OutlinedButton(onClick = onDownloadFirst) {
                        Text(s.playerDownloadFirst, color = Color.White)
                    }
                }
                TextButton(onClick = onBack) { Text(s.playerGoBack, color = Color.White) }
            }
        }
    }
    // Puts focus on retry once, when the panel first appears; a failing focus request is ignored.
    LaunchedEffect(Unit) { runCatching { retry.requestFocus() } }
}
