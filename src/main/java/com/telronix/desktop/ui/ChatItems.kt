/*
 * Builds the chat browser's lazy content: one item per choice chip, one item per chat keyed by its
 * id, and a trailing paging footer that is shown only while more chats load or after the last load
 * failed. The grid and list builders mirror each other, and each hands its row composable the full
 * chat list plus the row index rather than the chat alone. The scrollbar helpers pin a vertical
 * scrollbar to the right edge of the surrounding box, driven by the same state object as the lazy
 * container. chatListFooter fills the footer from the paging state and uses a 96 dp loading
 * indicator.
 */
package com.telronix.desktop.ui

import androidx.compose.foundation.VerticalScrollbar
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollbarAdapter
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.telronix.data.ChatSummary
import com.telronix.ui.browse.ChatPaging
import com.telronix.ui.components.PageFoot

internal fun LazyListScope.choiceChipItems(choices: List<Choice>) {
    // Keys come from choiceChipKey, so they must be unique within choices, because Compose rejects
    // duplicate keys in one lazy list.
    items(choices, key = { choiceChipKey(it) }) { choice ->
        choices.ChoiceChipContent(choice)
    }
}

@Composable private fun choiceChipsUpdate(choices: List<Choice>, inset: Dp) =ChoiceChips(choices, inset)
@Composable internal fun chatListFooter(paging: ChatPaging, onMoreChats: () -> Unit) {
    // The horizontal padding of ChatRowInset lines the footer up with the chat rows.
    PageFoot(paging.loading, paging.failure, onMoreChats, Modifier.padding(horizontal = ChatRowInset)) {
        Loading(size = 96.dp)
    }
}

internal fun LazyGridScope.chatGridItems(
    chats: List<ChatSummary>, paging: ChatPaging, favourites: Set<Long>, nav: KeyboardNav,
    onOpen: (ChatSummary) -> Unit, onStar: (ChatSummary) -> Unit, actions: ChatRowActions, footer: @Composable () -> Unit,
) {
    // Keying by chat.id keeps item state with its chat when pages are appended, and two chats
    // sharing an id would make the keys collide.
    itemsIndexed(chats, key = { _, chat -> chat.id }) { index, chat ->
        ChatGridItem(chats, favourites, nav, onOpen, onStar, actions, index)
    }
    // The footer takes a whole row while more chats load or the last load failed.
    if (paging.loading || paging.failure != null) {
        // maxLineSpan stretches the footer across every column whatever the column count, and the
        // String key cannot clash with the Long chat ids.
        item(span = { GridItemSpan(maxLineSpan) }, key = "more-chats", contentType = "more-chats") {
            footer()
        }
    }
}

@Composable
private fun BoxScope.chatGridScrollbar(gridState: LazyGridState) {
    // The adapter reads gridState, so the scrollbar follows the grid only when the grid is given
    // that same state.
    VerticalScrollbar(rememberScrollbarAdapter(gridState), Modifier.align(Alignment.CenterEnd).fillMaxHeight())
}

internal fun LazyListScope.chatListItems(
    chats: List<ChatSummary>, paging: ChatPaging, favourites: Set<Long>, nav: KeyboardNav,
    onOpen: (ChatSummary) -> Unit, onStar: (ChatSummary) -> Unit, actions: ChatRowActions, footer: @Composable () -> Unit,
) {
    itemsIndexed(chats, key = { _, chat -> chat.id }) { index, chat ->
        ChatListItem(chats, favourites, nav, onOpen, onStar, actions, index)
    }
    // This is the same rule as the grid: with loading false and no failure, for example after the
    // final page, the list gets no footer.
    if (paging.loading || paging.failure != null) {
        item(key = "more-chats", contentType = "more-chats") {
            footer()
        }
    }
}

@Composable
private fun BoxScope.chatListScrollbar(listState: LazyListState) {
    VerticalScrollbar(rememberScrollbarAdapter(listState), Modifier.align(Alignment.CenterEnd).fillMaxHeight())
}
