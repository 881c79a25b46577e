/*
 * Renders the chat-browsing controls: a scrolling row of choice chips headed by an "All" chip, and
 * a chat list that works out whether more chats may be requested. The list then hands its data,
 * callbacks and sizing scope to ChatListLayout. Each chip draws its highlight from its own focus
 * and active flags. Unless a caller supplies one, ChatList builds a SwitchingSurface from the list
 * and grid scroll states and rebuilds it only when either state changes.
 */
package com.telronix.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.focused
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telronix.data.ChatSummary
import com.telronix.ui.browse.ChatPaging

/** A horizontally scrolling row of choice chips. */
@Composable
fun ChoiceChips(choices: List<Choice>, inset: Dp = pageMargin()) {
    // The horizontal content padding insets the first and last chips by inset, while scrolled
    // chips can still pass under the edges.
    LazyRow(
        Modifier.fillMaxWidth().padding(bottom = 4.dp),
        contentPadding = PaddingValues(horizontal = inset),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // "All" is active exactly when no choice is active. With choices [A off, B off] it lights;
        // once B is active it does not. Activating it runs an empty action, so nothing is cleared
        // here.
        item { Chip("All", choices.none { it.active }) {} }
        // Each chip calls its own choice's onSelect; the row keeps no selection state, so the
        // active flags must come back updated from the caller.
        items(choices) { c -> Chip(c.label, c.active, onActivate = c.onSelect) }
    }
}

/**
 * A chip that is focused or active uses the Accent fill with Stone950 text; any other chip uses
 * Chrome with Stone200.
 */
@Composable
fun Chip(label: String, active: Boolean, marginEnd: Dp = 0.dp, onActivate: () -> Unit) {
    // The focus flag f supplied by Focusable drives the colours, the edge overlay and the focused
    // semantics together, so keyboard focus and visuals stay in step.
    Focusable(onActivate, shape = CircleShape, activateKeys = true) { f ->
        Box(
            Modifier.size(width = chipW, height = chipH).semantics { focused = f }
                .overlayEdge(f, shape = CircleShape)
                .background(
                    if (f || active) Accent else Chrome,
                    CircleShape,
                ).padding(horizontal = 14.dp),
            contentAlignment = Alignment.Center,
        ) {
            // Labels are cut to one ellipsised line because the chip's width and height are fixed.
            Text(
                label, maxLines = 1, overflow = TextOverflow.Ellipsis,
                color = if (f || active) Stone950 else Stone200,
                fontWeight = FontWeight.SemiBold, fontSize = 11.sp, letterSpacing = 0.sp,
            )
        }
    }
}

/**
 * The chat list, laid out within the available size. [surface] spans both the
 * list ([listState]) and the grid ([gridState]) layout.
 */
@Composable
fun ChatList(
    chats: List<ChatSummary>,
    favourites: Set<Long>,
    listState: LazyListState,
    nav: KeyboardNav,
    onOpen: (ChatSummary) -> Unit,
    onStar: (ChatSummary) -> Unit,
    actions: ChatRowActions = ChatRowActions(),
    byName: Boolean = false,
    paging: ChatPaging = ChatPaging(),
    onMoreChats: () -> Unit = {},
    gridState: LazyGridState = rememberLazyGridState(),
    // Rebuilt whenever the list or the grid state changes.
    surface: SwitchingSurface = remember(listState, gridState) {
        SwitchingSurface(
            list = ListSurface(listState),
            grid = GridSurface(gridState, { 0 }, { Int.MAX_VALUE }),
        )
    },
) {
    // More chats are offered only while a further page exists and none is loading or has failed.
    val more = paging.more && !paging.loading && paging.failure == null
    // The constraints scope is passed on as scope, so ChatListLayout can size itself against the
    // space that is actually available.
    BoxWithConstraints(Modifier.fillMaxSize()) {
        ChatListLayout(
            surface = surface,
            chats = chats,
            byName = byName,
            gridState = gridState,
            more = more,
            onMoreChats = onMoreChats,
            nav = nav,
            actions = actions,
            paging = paging,
            favourites = favourites,
            onOpen = onOpen,
            onStar = onStar,
            listState = listState,
            scope = this,
        )
    }
}
