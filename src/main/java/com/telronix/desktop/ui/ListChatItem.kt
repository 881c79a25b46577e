package com.telronix.desktop.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import com.telronix.data.ChatSummary

/**
 * The list tile of a chat — a [ChatRow] with its favourite mark.
 *
 * @property items the rows the list shows.
 * @property favourites the ids of starred chats.
 * @property nav keyboard navigation.
 * @property onOpen opens a chat.
 * @property onStar toggles a chat's favourite mark.
 * @property actions secondary actions of each row.
 * @constructor Builds the list tile item.
 */
internal class ListChatItem(
    private val items: List<ChatSummary>,
    private val favourites: Set<Long>,
    private val nav: KeyboardNav,
    private val onOpen: (ChatSummary) -> Unit,
    private val onStar: (ChatSummary) -> Unit,
    private val actions: ChatRowActions,
) : LazyListItemContent {
    /**
     * Places the chat tile for [itemIndex] inside the list.
     *
     * @param scope the list item scope.
     * @param itemIndex the chat position on screen.
     */
    @Composable
    override fun invoke(scope: LazyItemScope, itemIndex: Int) {
        val chat = items[itemIndex]
        // Starred state is looked up by chat id, so it follows the chat when positions change.
        val favourite = chat.id in favourites
        // animateItem is reachable only inside the list item scope; navCell then ties this row to
        // keyboard position itemIndex.
        val cell = with(scope) { Modifier.animateItem() }
            .navCell(nav, itemIndex)
        // The callbacks capture this chat object, not the index. Unlike the grid tile, poster is
        // left at ChatRow's default.
        ChatRow(
            chat = chat,
            favourite = favourite,
            onOpen = { onOpen(chat) },
            onStar = { onStar(chat) },
            modifier = cell,
            actions = actions,
        )
    }
}
