package com.telronix.ui.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.gestures.ScrollableState
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.lazy.layout.LazyLayoutCacheWindow
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import com.telronix.ui.i18n.LocalStrings
import com.telronix.ui.theme.FloatingTone
import com.telronix.ui.theme.Tone
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.launch
import kotlin.math.roundToInt

/** What the list helpers below read of a lazy list or grid, so one code path serves both. */
private class Paged(
    val state: ScrollableState,
    val first: () -> Int,
    val lastVisible: () -> Int,
    val visibleCount: () -> Int,
    val total: () -> Int,
    val firstKey: () -> Any?,
    val jumpTo: suspend (Int) -> Unit,
    val glideTo: suspend (Int) -> Unit,
)

private fun LazyListState.paged() = Paged(
    this, { firstVisibleItemIndex }, { layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: -1 },
    { layoutInfo.visibleItemsInfo.size }, { layoutInfo.totalItemsCount },
    { layoutInfo.visibleItemsInfo.firstOrNull()?.key }, { scrollToItem(it) }, { animateScrollToItem(it) },
)

private fun LazyGridState.paged() = Paged(
    this, { firstVisibleItemIndex }, { layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: -1 },
    { layoutInfo.visibleItemsInfo.size }, { layoutInfo.totalItemsCount },
    { layoutInfo.visibleItemsInfo.firstOrNull()?.key }, { scrollToItem(it) }, { animateScrollToItem(it) },
)

/**
 * Asks for the next page ([onLoadMore]) once the last visible item comes within [ahead] items of
 * the end, so the list keeps filling before the user reaches its bottom. Nothing is asked while
 * [more] is false (a page is loading, or the end was reached).
 */
@Composable
fun LoadMoreAhead(state: LazyListState, more: Boolean, ahead: Int = 5, onLoadMore: () -> Unit) =
    LoadMoreAhead(remember(state) { state.paged() }, more, ahead, onLoadMore)

@Composable
fun LoadMoreAhead(state: LazyGridState, more: Boolean, ahead: Int = 5, onLoadMore: () -> Unit) =
    LoadMoreAhead(remember(state) { state.paged() }, more, ahead, onLoadMore)

/** [LoadMoreAhead] as a call on the list state. */
@JvmName("loadMoreAheadOn")
@Composable
fun LazyListState.LoadMoreAhead(more: Boolean, ahead: Int = 5, onLoadMore: () -> Unit) =
    LoadMoreAhead(this, more, ahead, onLoadMore)

@Composable
private fun LoadMoreAhead(list: Paged, more: Boolean, ahead: Int, onLoadMore: () -> Unit) {
    val load by rememberUpdatedState(onLoadMore)
    // Restarted whenever [more] turns true again, so a page that still leaves the end in view
    // asks for the next one straight away.
    LaunchedEffect(list, more) {
        if (!more) return@LaunchedEffect
        snapshotFlow { list.total() > 0 && list.lastVisible() >= list.total() - 1 - ahead }
            .distinctUntilChanged()
            .filter { it }
            .collect { load() }
    }
}

/** A round "back to top" button at the bottom end, shown once the list is scrolled a few screens down. */
@Composable
fun BoxScope.ScrollToTop(state: LazyListState) = ScrollToTop(remember(state) { state.paged() })

@Composable
fun BoxScope.ScrollToTop(state: LazyGridState) = ScrollToTop(remember(state) { state.paged() })

@Composable
private fun BoxScope.ScrollToTop(list: Paged) {
    val far by remember(list) { derivedStateOf { list.first() > list.visibleCount().coerceAtLeast(1) * 2 } }
    val scope = rememberCoroutineScope()
    val lessMotion = rememberLessMotion()
    AnimatedVisibility(
        far, Modifier.align(Alignment.BottomEnd).padding(end = 24.dp, bottom = 16.dp + LocalBottomChrome.current),
        enter = fadeIn(), exit = fadeOut(),
    ) {
        FloatingRoundButton(
            icon = Icons.Filled.KeyboardArrowUp,
            label = LocalStrings.current.scrollToTop,
            // From far down an animated scroll would run through every page; jump close first.
            onClick = {
                scope.launch {
                    if (lessMotion) list.jumpTo(0) else {
                        list.jumpTo(minOf(list.first(), 6)); list.glideTo(0)
                    }
                }
            },
        )
    }
}

/**
 * A draggable scroll thumb on the end edge for long lists. It shows while the list moves or the
 * pointer is over it; dragging jumps through the list, and [labelFor] (given the first visible
 * item's key) names where the thumb is, such as a title's first letter. [scrollTo] moves the
 * list to an item index; lists with a header of their own can pass their own.
 */
@Composable
fun BoxScope.FastScroller(
    state: LazyListState,
    labelFor: ((String) -> String?)? = null,
    scrollTo: suspend Int.() -> Unit = { state.scrollToItem(this) },
) = FastScroller(remember(state) { state.paged() }, labelFor, scrollTo)

@Composable
fun BoxScope.FastScroller(
    state: LazyGridState,
    labelFor: ((String) -> String?)? = null,
    scrollTo: suspend Int.() -> Unit = { state.scrollToItem(this) },
) = FastScroller(remember(state) { state.paged() }, labelFor, scrollTo)

@Composable
private fun BoxScope.FastScroller(list: Paged, labelFor: ((String) -> String?)?, scrollTo: suspend Int.() -> Unit) {
    // Only lists several screens long get a thumb; short ones scroll fine with the wheel.
    val long by remember(list) { derivedStateOf { list.total() > list.visibleCount() * 3 } }
    if (!long) return
    val scope = rememberCoroutineScope()
    // The gesture handlers outlive recompositions; they call whichever scroller was passed last.
    val move by rememberUpdatedState(scrollTo)
    val hover = remember { MutableInteractionSource() }
    val hovered by hover.collectIsHoveredAsState()
    var dragging by remember { mutableStateOf(false) }
    var trackHeight by remember { mutableFloatStateOf(1f) }
    val shown by animateFloatAsState(if (dragging || hovered || list.state.isScrollInProgress) 1f else 0f, label = "scroller")
    val fraction = { list.first().toFloat() / (list.total() - list.visibleCount()).coerceAtLeast(1) }
    fun jump(y: Float) {
        val target = ((y / trackHeight).coerceIn(0f, 1f) * (list.total() - 1)).roundToInt()
        scope.launch { target.move() }
    }
    val thumb = 48.dp
    val thumbPx = with(LocalDensity.current) { thumb.toPx() }
    Box(
        Modifier.align(Alignment.CenterEnd).fillMaxHeight().width(14.dp)
            .padding(vertical = 8.dp)
            .onSizeChanged { trackHeight = it.height.toFloat() }
            .hoverable(hover)
            .graphicsLayer { alpha = shown }
            .pointerInput(list) { detectTapGestures { jump(it.y) } }
            .pointerInput(list) {
                detectVerticalDragGestures(
                    onDragStart = { dragging = true; jump(it.y) },
                    onDragEnd = { dragging = false },
                    onDragCancel = { dragging = false },
                ) { change, _ -> jump(change.position.y) }
            }
            .drawBehind {
                val top = fraction().coerceIn(0f, 1f) * (size.height - thumbPx)
                val w = 6.dp.toPx()
                drawRoundRect(
                    if (dragging) Tone.accent else Tone.muted.copy(alpha = 0.7f),
                    topLeft = Offset(size.width - w - 2.dp.toPx(), top),
                    size = Size(w, thumbPx),
                    cornerRadius = CornerRadius(w / 2),
                )
            },
    )
    // The label rides beside the thumb while it is dragged.
    val label = if (dragging && labelFor != null) list.firstKey()?.let { labelFor(it.toString()) } else null
    if (label != null) {
        val top = with(LocalDensity.current) { (fraction().coerceIn(0f, 1f) * (trackHeight - thumbPx)).roundToInt() }
        Text(
            label,
            Modifier.align(Alignment.TopEnd).offset { IntOffset(-28.dp.roundToPx(), top) }
                .background(FloatingTone.menu, RoundedCornerShape(8.dp)).padding(horizontal = 12.dp, vertical = 6.dp),
            color = Tone.text, style = MaterialTheme.typography.titleMedium,
        )
    }
}

/** A list state that lays out a screen's worth of items ahead, so strips and pages scroll without hitches. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun rememberAheadListState(): LazyListState =
    rememberLazyListState(LazyLayoutCacheWindow(aheadFraction = 1f, behindFraction = 0.5f))

/**
 * Keeps a list that sits at its start at its start when items arrive in front: a lazy list
 * otherwise holds on to the item it showed, and the new ones stay hidden off the edge.
 */
@Composable
fun LazyListState.KeepAtStart() {
    LaunchedEffect(this) {
        var atStart = true
        var total = layoutInfo.totalItemsCount
        snapshotFlow { Triple(firstVisibleItemIndex, firstVisibleItemScrollOffset, layoutInfo.totalItemsCount) }
            .collect { (index, offset, count) ->
                if (count != total && atStart && index != 0) scrollToItem(0)
                else atStart = index == 0 && offset == 0
                total = count
            }
    }
}

/** Lays [content] across the full width, fading it out over the [start] and [end] page margins. */
@Composable
fun WithinMargins(start: Dp, end: Dp, content: @Composable () -> Unit) {
    Box(Modifier.fadeSides({ start }, { end })) { content() }
}

/**
 * Fades a strip's edges over [start] and [end], only on a side where more items wait, so
 * cards slide out of view softly instead of being cut at the margin.
 */
fun Modifier.edgeFade(state: LazyListState, start: Dp, end: Dp): Modifier =
    fadeSides({ if (state.canScrollBackward) start else 0.dp }, { if (state.canScrollForward) end else 0.dp })

private fun Modifier.fadeSides(start: () -> Dp, end: () -> Dp): Modifier =
    // Offscreen, so the fade masks this layer only and not what lies beneath it.
    graphicsLayer { compositingStrategy = CompositingStrategy.Offscreen }.drawWithContent {
        drawContent()
        val rtl = layoutDirection == LayoutDirection.Rtl
        val left = (if (rtl) end() else start()).toPx()
        val right = (if (rtl) start() else end()).toPx()
        if (left > 0f) drawRect(
            Brush.horizontalGradient(listOf(Color.Transparent, Color.Black), 0f, left),
            size = Size(left, size.height), blendMode = BlendMode.DstIn,
        )
        if (right > 0f) drawRect(
            Brush.horizontalGradient(listOf(Color.Black, Color.Transparent), size.width - right, size.width),
            topLeft = Offset(size.width - right, 0f), size = Size(right, size.height), blendMode = BlendMode.DstIn,
        )
    }
