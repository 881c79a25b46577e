package com.telronix.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isAltPressed
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.telronix.ui.components.EmptyArt
import com.telronix.ui.i18n.LocalStrings
import com.telronix.ui.icons.TmIcons
import com.telronix.ui.theme.Tone
import com.telronix.ui.theme.collectIsFocusVisibleAsState
import com.telronix.ui.theme.focusRing
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
/** Minimum width of a chat card. */
internal val ChatCardMin = 340.dp

/** Gap between chat cards. */
internal val ChatCardGap = 12.dp

/** The side margin of a page's content; wider windows get more air. */
@Composable
fun pageMargin(): Dp = if (BigScreen.on) 48.dp else 24.dp

/** A one-line search box, with its hint while empty; Down moves on to the results ([onDown]). */
@Composable
internal fun SearchField(
    value: String,
    onValueChange: (String) -> Unit,
    hint: String,
    focus: FocusRequester,
    modifier: Modifier = Modifier,
    onDown: () -> Unit = {},
) {
    // The frame shows where the focus is, as the chips beside it do; on a TV Up leaves the field for the bar.
    val interactions = remember { MutableInteractionSource() }
    val framed by interactions.collectIsFocusVisibleAsState()
    val focusManager = LocalFocusManager.current
    Row(
        modifier.focusRing(framed, CircleShape).background(Tone.surface, CircleShape).padding(horizontal = 14.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(TmIcons.search, null, Modifier.size(18.dp), tint = Tone.muted)
        BasicTextField(
            value, onValueChange,
            Modifier.weight(1f).focusRequester(focus).onPreviewKeyEvent {
                (it.type == KeyEventType.KeyDown && it.key == Key.DirectionDown).also { down -> if (down) onDown() } ||
                    BigScreen.on && it.type == KeyEventType.KeyDown && it.key == Key.DirectionUp && focusManager.moveFocus(FocusDirection.Up)
            },
            interactionSource = interactions,
            singleLine = true,
            textStyle = MaterialTheme.typography.bodyMedium.copy(color = Tone.text),
            cursorBrush = SolidColor(Tone.accent),
            decorationBox = { field ->
                Box {
                    if (value.isEmpty()) Text(hint, color = Tone.muted, style = MaterialTheme.typography.bodyMedium, maxLines = 1)
                    field()
                }
            },
        )
    }
}

/** A spinner of [size]. */
@Composable
internal fun Loading(size: Dp) {
    CircularProgressIndicator(Modifier.padding(16.dp).size(size / 2), color = Tone.accent, strokeWidth = 3.dp)
}

/** A note in place of an empty list, with one action ([actionLabel]) when there is something to do. */
@Composable
internal fun EmptyNote(icon: ImageVector, message: String, actionLabel: String?, onAction: () -> Unit) {
    Column(
        Modifier.fillMaxSize().padding(32.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        EmptyArt(icon)
        Text(message, color = Tone.muted, style = MaterialTheme.typography.bodyLarge)
        if (actionLabel != null) OutlinedButton(onClick = onAction) { Text(actionLabel) }
    }
}

/** One item of a lazy list, drawn by index. */
internal interface LazyListItemContent {
    @Composable
    operator fun invoke(scope: LazyItemScope, itemIndex: Int)
}

/** One item of a lazy grid, drawn by index. */
internal interface LazyGridItemContent {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, itemIndex: Int)
}

/** The key of a lazy layout's item at an index. */
internal interface IndexedKeyedItemFactory {
    operator fun invoke(index: Int): Any
}

/** The content type of a lazy layout's item at an index. */
internal interface IndexedContentTypeFactory {
    operator fun invoke(index: Int): Any?
}

/** The span of a lazy grid's item at an index. */
internal interface LazyGridSpanFactory {
    operator fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan
}

/** The chat info panel's button for a public chat the user is not in: its link opens in Telegram. */
@Composable
internal fun OpenInTelegramButton(onClick: () -> Unit) {
    Button(onClick = onClick) {
        Icon(TmIcons.send, null, Modifier.size(18.dp))
        Text(LocalStrings.current.chatsInfoOpenInTelegram, Modifier.padding(start = 8.dp))
    }
}

/**
 * Arrow-key focus over a list or grid of cells ([navCell]): the cell to focus next ([pending]) and
 * the focused one ([current]). Moves scroll the [surface] to the cell first.
 */
class KeyboardNav internal constructor(private val surface: NavSurface, private val scope: CoroutineScope) {
    var pending: Int? by mutableStateOf(null)
    var current by mutableIntStateOf(-1)

    /** Focuses cell [index], scrolling to it when it is out of view. */
    fun focus(index: Int) {
        if (index < 0) return
        scope.launch {
            if (!surface.isVisible(index)) surface.scrollTo(index)
            pending = index
        }
    }

    /**
     * Moves the focus for an arrow, Home/End or page key; false for other keys, with no focused cell
     * or at an edge, so the focus can leave the cells that way.
     */
    fun onKey(event: KeyEvent, count: Int): Boolean {
        if (event.type != KeyEventType.KeyDown || current < 0) return false
        val key = GridNav.keyFor(event.key, event.isCtrlPressed, event.isShiftPressed, event.isAltPressed, event.isMetaPressed) ?: return false
        val next = GridNav.move(current, key, surface.columns(), count, surface.visibleRows().coerceAtLeast(1))
        if (next < 0 || next == current) return false
        focus(next)
        return true
    }
}

/** A [LazyGridState] as a nav surface, over the grid items [first] to [last] (inclusive). */
internal class GridSurface(private val grid: LazyGridState, private val first: () -> Int, private val last: () -> Int) : NavSurface {
    private fun item(index: Int) = (first() + index).takeIf { it <= last() }

    override fun columns(): Int = (grid.layoutInfo.visibleItemsInfo.maxOfOrNull { it.column } ?: 0) + 1
    override fun visibleRows(): Int = grid.layoutInfo.visibleItemsInfo.map { it.row }.distinct().size
    override fun isVisible(index: Int): Boolean {
        val info = grid.layoutInfo
        val m = info.visibleItemsInfo.firstOrNull { it.index == item(index) } ?: return false
        return m.offset.y >= info.viewportStartOffset && m.offset.y + m.size.height <= info.viewportEndOffset
    }
    override suspend fun scrollTo(index: Int) {
        item(index)?.let { grid.animateScrollToItem(it) }
    }
}

/** The grid's return position, written through its state (null: none kept). */
internal fun writeGridReturn(gridReturn: MutableState<Pair<Int, Int>?>, value: Pair<Int, Int>?) {
    gridReturn.value = value
}

internal fun writePostersLast(postersLast: MutableState<Boolean>, value: Boolean) {
    postersLast.value = value
}

internal fun readSearching(searching: MutableState<Boolean>): Boolean = searching.value

internal fun readQuery(query: MutableState<String>): String = query.value
