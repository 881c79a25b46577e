package com.telronix.desktop.player

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.layout
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telronix.data.Thumbnails
import com.telronix.ui.components.SkeletonBox
import com.telronix.ui.components.rememberShimmer
import com.telronix.ui.theme.Motion
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlin.math.max
import kotlin.math.roundToInt

/**
 * The desktop seek-bar preview: a picture card over the scrub position, built from the
 * storyboard sprite ([LocalStoryboard]) and the on-demand frame grabber ([LocalFrameSource]).
 *
 * Resolution order:
 *  1. a ready storyboard tile — a crop of the sprite;
 *  2. otherwise a frame from the grabber;
 *  3. neither found in time → the timecode over the cover ([SeekFallback]).
 * With no storyboard and no grabber at all, only the plain timecode [Chip] is shown.
 *
 * [positionMs] is the scrub position, [pointerX] drives horizontal tracking within
 * [barWidth]; both fed by the owning slider.
 */
val LocalStoryboard: ProvidableCompositionLocal<DesktopStoryboard?> = staticCompositionLocalOf { null }

/** Cover painted behind the timecode when no picture is found for the seek target, or null. */
val LocalSeekCover: ProvidableCompositionLocal<SeekCover?> = staticCompositionLocalOf { null }

/** Gap between the seek bar and the preview above it. */
private val PREVIEW_LIFT = 34.dp

/** Seek-bar preview cards: 16:9, capped at this width and the space actually available. */
val CARD_WIDTH = 240.dp
private val CARD_MIN_WIDTH = 120.dp
private val FallbackGround = Color(0xFF1C1F24)

/** The on-demand frame grabber the player shell publishes for the seek preview, or null. */
val LocalFrameSource: ProvidableCompositionLocal<FrameSource?> = staticCompositionLocalOf { null }

/** How long the seek card waits for a picture before giving up on this position. */
private const val GIVE_UP_MS = 1500L

/**
 * Pause before asking the grabber for a frame, so a drag that keeps moving cancels the
 * request before any decode starts.
 */
private const val FRAME_REST_MS = 120L

private const val FRAME_CACHE = 32

private const val TILE_STEP_MS = 1000L

/**
 * The seek preview's picture for [positionMs]: the ready storyboard tile, else a frame from
 * the grabber. Past [GIVE_UP_MS] with neither, [SeekShotState.gaveUp] goes true.
 */
@Composable
fun rememberSeekShot(positionMs: Long): SeekShotState {
    val storyboard = LocalStoryboard.current
    val frames = LocalFrameSource.current
    // Re-run the lookup when the storyboard becomes ready mid-drag.
    val readiness = storyboard?.ready?.collectAsState()
    val gone = readiness?.value != null
    // Drive the grabber from this card's own scope.
    if (frames != null) {
        // Runs for as long as the card is composed; it is cancelled when the card leaves or the
        // source changes.
        LaunchedEffect(frames) { frames.run() }
    }
    var shot by remember { mutableStateOf<SeekShot?>(null) }
    // Position key the current [shot] belongs to; an older shot stays on screen until a new one lands.
    var servedKey by remember { mutableStateOf(-1L) }
    var timedOutKey by remember { mutableStateOf(-1L) }
    // Whole seconds, so 12_400 and 12_900 ms share key 12 and do not restart the lookup; only
    // crossing into another second does.
    val wantKey = positionMs / TILE_STEP_MS
    LaunchedEffect(wantKey, storyboard, frames, gone) {
        // A child of the effect's scope, so a new key cancels it. An early return that does not
        // cancel it leaves it running, which is how a storyboard that is not yet ready still times
        // out.
        val giveUp = launch {
            kotlinx.coroutines.delay(GIVE_UP_MS)
            timedOutKey = wantKey
        }
        // Storyboard first: a ready tile is a cheap crop of the sprite.
        val tile = storyboard?.tileAt(positionMs)
        if (tile != null) {
            shot = SeekShot(tile.first, tile.second)
            servedKey = wantKey
            giveUp.cancel()
            return@LaunchedEffect
        }
        val grabber = frames
        if (grabber == null) {
            // No grabber: give up once there is no storyboard or it is ready and had nothing.
            if (storyboard == null || gone) timedOutKey = wantKey
            return@LaunchedEffect
        }
        val target = grabber.timeFor(positionMs)
        // The cache is looked up by the grabber's target, not the raw position.
        val cached = grabber.cached(target)
        if (cached != null) {
            shot = SeekShot(cached)
            servedKey = wantKey
            giveUp.cancel()
            return@LaunchedEffect
        }
        kotlinx.coroutines.delay(FRAME_REST_MS)
        grabber.want(target)
        // Wait for the grabber to land this frame.
        grabber.landed.first { grabber.cached(target) != null }
        val after = grabber.cached(target)
        if (after != null) {
            shot = SeekShot(after)
            servedKey = wantKey
            giveUp.cancel()
        } else if (storyboard == null || gone) {
            timedOutKey = wantKey
            giveUp.cancel()
        }
    }
    // The shot may belong to an older key. For example, served at key 12 and now at 13 past the
    // timeout: fresh is false, gaveUp is true, and shot still holds the key-12 picture.
    return SeekShotState(
        shot,
        fresh = servedKey == wantKey && shot != null,
        gaveUp = timedOutKey == wantKey && servedKey != wantKey,
    )
}

@Composable
private fun SeekShotPicture(shot: SeekShot, modifier: Modifier = Modifier) {
    val tile = shot.tile
    Canvas(modifier.fillMaxSize()) {
        // Fit the image inside the card, keeping its aspect.
        val boxAspect = size.width / size.height.coerceAtLeast(1f)
        val shotAspect = shot.aspect.coerceIn(0.2f, 5f)
        val w: Float
        val h: Float
        // A shot wider than the box fills the width and is centred vertically. In a 240×135 box at
        // aspect 2.0 it is 240×120 at y 8.
        if (shotAspect >= boxAspect) {
            w = size.width; h = size.width / shotAspect
        } else {
            h = size.height; w = size.height * shotAspect
        }
        val dst = IntOffset(((size.width - w) / 2).roundToInt(), ((size.height - h) / 2).roundToInt())
        val dstSize = IntSize(w.roundToInt().coerceAtLeast(1), h.roundToInt().coerceAtLeast(1))
        if (tile != null) {
            // Crop the tile out of the atlas: src is the tile window, dst is the fitted rect.
            drawImage(
                shot.image,
                srcOffset = IntOffset(tile.x, tile.y),
                srcSize = IntSize(tile.width, tile.height),
                dstOffset = dst,
                dstSize = dstSize,
            )
        } else {
            // A grabbed frame is drawn whole.
            drawImage(shot.image, dstOffset = dst, dstSize = dstSize)
        }
    }
}

/**
 * No picture for the seek target: the timecode over a dim background with the cover faded in.
 * A cached or small cover shows first and is replaced once the full one loads.
 */
@Composable
private fun SeekFallback(time: String) {
    val cover = LocalSeekCover.current
    val picture by produceState<ImageBitmap?>(null, cover) {
        if (cover == null) return@produceState
        // A peeked full cover or the mini shows first. A failed load keeps whatever is already
        // shown, or nothing.
        value = Thumbnails.peekFull(cover.thumbnailFileId)
            ?: runCatching { Thumbnails.mini(cover.mini) }.getOrNull()
        runCatching { Thumbnails.full(cover.thumbnailFileId) }.getOrNull()?.let { value = it }
    }
    Box(Modifier.fillMaxSize().background(FallbackGround), contentAlignment = Alignment.Center) {
        picture?.let { pic ->
            Canvas(Modifier.fillMaxSize().alpha(0.4f)) {
                // The larger scale fills the card and crops the overflow, unlike the fitted seek
                // shot.
                val scale = max(size.width / pic.width.coerceAtLeast(1), size.height / pic.height.coerceAtLeast(1))
                val w = pic.width * scale
                val h = pic.height * scale
                drawImage(pic, dstOffset = IntOffset(((size.width - w) / 2).roundToInt(), ((size.height - h) / 2).roundToInt()), dstSize = IntSize(w.roundToInt().coerceAtLeast(1), h.roundToInt().coerceAtLeast(1)))
            }
        }
        Text(time, color = Color.White, fontSize = 28.sp, fontWeight = FontWeight.SemiBold)
    }
}

/**
 * The preview over the scrub position, tracking [pointerX] within [barWidth]. Without a
 * storyboard or frame grabber it is just the timecode chip; otherwise a [SeekCard].
 */
@Composable
fun SeekPreview(time: String, positionMs: Long, pointerX: Float, barWidth: Float, modifier: Modifier = Modifier) {
    val pictures = LocalStoryboard.current != null || LocalFrameSource.current != null
    val density = LocalDensity.current
    val lift = with(density) { PREVIEW_LIFT.roundToPx() }
    val track = modifier.layout { measurable, _ ->
        val placeable = measurable.measure(Constraints())
        layout(0, 0) {
            // Centred on the pointer, then clamped to the bar. With barWidth 300 and width 240,
            // pointerX 20 gives 0 and pointerX 290 gives 60. If the card is wider than the bar,
            // the upper bound floors at 0.
            val x = (pointerX - placeable.width / 2f).roundToInt().coerceIn(0, (barWidth.roundToInt() - placeable.width).coerceAtLeast(0))
            placeable.place(x, -(placeable.height + lift))
        }
    }
    Box(track, contentAlignment = Alignment.TopStart) {
        if (!pictures) {
            Chip(time)
        } else {
            // min(240dp, max(barWidth, 120dp)); a 180dp bar gives a 180×101.25dp card, and a 100dp
            // bar gives 120dp.
            val cardW = minOf(CARD_WIDTH, with(density) { barWidth.toDp() }.coerceAtLeast(CARD_MIN_WIDTH))
            SeekCard(time, positionMs, Modifier.requiredSize(cardW, cardW * 9f / 16f))
        }
    }
}

/**
 * The picture card: the seek shot fading in, the cover fallback once the position gave up,
 * or a skeleton while waiting; the timecode chip sits at the bottom.
 */
@Composable
private fun SeekCard(time: String, positionMs: Long, modifier: Modifier) {
    val state = rememberSeekShot(positionMs)
    val shape = RoundedCornerShape(8.dp)
    // A shot from an earlier position stays up while the new one is pending, but is dropped once
    // this position gives up.
    val picture = state.shot?.takeIf { state.fresh || !state.gaveUp }
    // The fade restarts only when a picture appears or disappears, not for every new shot.
    val shown = picture != null
    val reveal = remember { Animatable(0f) }
    LaunchedEffect(shown) {
        // Reset so the next picture fades in from zero.
        if (!shown) reveal.snapTo(0f)
        else if (Motion.reduced) reveal.snapTo(1f)
        else reveal.animateTo(1f, tween(150))
    }
    Box(
        modifier.clip(shape).background(Color.Black).border(1.dp, Color.White.copy(alpha = 0.28f), shape),
        contentAlignment = Alignment.TopStart,
    ) {
        when {
            picture != null -> SeekShotPicture(picture, Modifier.alpha(reveal.value))
            // Gave up: the timecode over the cover.
            state.gaveUp -> SeekFallback(time)
            // Still waiting.
            else -> SkeletonBox(rememberShimmer(), Modifier.fillMaxSize(), RoundedCornerShape(0.dp))
        }
        // The fallback draws the timecode itself, so the chip is hidden there.
        if (!state.gaveUp || shown) Chip(time, Modifier.align(Alignment.BottomCenter).padding(bottom = 6.dp))
    }
}
