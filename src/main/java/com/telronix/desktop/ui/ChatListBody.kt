/*
 * Lays out the chat browser body inside a constrained box, choosing a lazy grid or a lazy list
 * from the width available. Both branches get the same paging trigger, keyboard navigation,
 * scroll-to-top control, fast scroller and footer. The chosen layout is written to the switching
 * surface after each committed composition.
 */
package com.telronix.desktop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.telronix.data.ChatSummary
import com.telronix.ui.browse.ChatPaging
import com.telronix.ui.browse.ScrollLabels
import com.telronix.ui.components.FastScroller
import com.telronix.ui.components.LoadMoreAhead
import com.telronix.ui.components.LocalBottomChrome
import com.telronix.ui.components.ScrollToTop

internal object ChatListBody {
    // Shows a grid of chat cards when two cards fit side by side, otherwise a single-column list.
    @Composable
    internal fun BoxWithConstraintsScope.chatListContent(surface: SwitchingSurface, chats: List<ChatSummary>, byName: Boolean, gridState: LazyGridState, more: Boolean, onMoreChats: () -> Unit, nav: KeyboardNav, actions: ChatRowActions, paging: ChatPaging, favourites: Set<Long>, onOpen: (ChatSummary) -> Unit, onStar: (ChatSummary) -> Unit, listState: LazyListState) {
        val cardWidth = ChatCardMin
        // Two cards must fit in the width left after both page margins. For example, with 300dp
        // cards and a 16dp gap, at least 616dp must remain.
        val wide = maxWidth - pageMargin() * 2 >= cardWidth * 2 + ChatCardGap
        // SideEffect runs only after a composition succeeds, so surface.wide always matches a
        // layout that was actually applied.
        SideEffect {
            surface.wide = wide
        }
        // The navKeys lambda reads the current chat count through this state without being rebuilt
        // when the list size changes.
        val count by rememberUpdatedState(chats.size)
        // Maps the string form of each id to its chat, rebuilt only when a new chats list arrives.
        val byId = remember(chats) { chats.associateBy { it.id.toString() } }
        // The fast scroller gets a letter label only in name order, and an id missing from byId
        // gives no label.
        val labelFor = if (byName) remember(byId) { { id: String -> byId[id]?.let { ScrollLabels.letter(it.title) } } } else null
        val footer: @Composable () -> Unit = { chatListFooter(paging, onMoreChats) }
        if (wide) {
            // Paging watches the grid's own state, since that is the layout being scrolled.
            LoadMoreAhead(gridState, more, onLoadMore = onMoreChats)
            // Adaptive columns place as many cards of at least cardWidth as fit, so wide windows
            // can show more than two columns.
            val columns = GridCells.Adaptive(cardWidth)
            val contentPadding = PaddingValues(start = pageMargin(), top = 8.dp, end = pageMargin(), bottom = 8.dp + LocalBottomChrome.current)
            val spacing = Arrangement.spacedBy(ChatCardGap)
            // The content builder is remembered on the data and callbacks it uses, so
            // recompositions with the same inputs reuse it.
            LazyVerticalGrid(columns, Modifier.fillMaxSize().padding(end = 12.dp).navKeys(nav) { count }.remembersRemoteItem(), gridState, contentPadding, verticalArrangement = spacing, horizontalArrangement = spacing, content = remember<LazyGridScope.() -> Unit>(chats, favourites, nav, onOpen, onStar, actions, paging) { { chatListGridContent(chats, paging, favourites, nav, onOpen, onStar, actions, footer, this) } })
            ScrollToTop(gridState)
            FastScroller(gridState, labelFor = labelFor) { chatListGridScroller(gridState, this) }
        } else {
            LoadMoreAhead(listState, more, onLoadMore = onMoreChats)
            // List rows sit ChatRowInset closer to the edges than the page margin and are spaced
            // 2dp apart rather than by the card gap.
            LazyColumn(Modifier.fillMaxSize().padding(end = 12.dp).navKeys(nav) { count }.remembersRemoteItem(), listState, PaddingValues(start = pageMargin() - ChatRowInset, top = 8.dp, end = pageMargin() - ChatRowInset, bottom = 8.dp + LocalBottomChrome.current), verticalArrangement = Arrangement.spacedBy(2.dp), content = remember<LazyListScope.() -> Unit>(chats, favourites, nav, onOpen, onStar, actions, paging) { { chatListListContent(chats, paging, favourites, nav, onOpen, onStar, actions, footer, this) } })
            ScrollToTop(listState)
            FastScroller(listState, labelFor = labelFor) { chatListListScroller(listState, this) }
        }
    }
}
