/*
 * Builds two pieces of a chat list screen: a dropdown menu for one chat row and the search bar
 * above the list. The menu sends most choices to ChatRowActions with the row's chat. Opening and
 * starring go to the caller's own callbacks instead. The search bar reads and writes a query state
 * owned by the caller and can hand keyboard focus to the list's first item.
 */
package com.telronix.desktop.ui

import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.List
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.OpenInNew
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Shuffle
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.StarBorder
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import com.telronix.data.ChatSummary
import com.telronix.desktop.os.OsInfo
import com.telronix.i18n.Messages
import com.telronix.ui.components.ChooseChatsButton
import com.telronix.ui.components.TmDropdownMenu
import com.telronix.ui.i18n.LocalStrings

@Composable
private fun ChatRowMenu(
    chat: ChatSummary,
    favourite: Boolean,
    expanded: Boolean,
    onDismiss: () -> Unit,
    onOpen: () -> Unit,
    onStar: () -> Unit,
    actions: ChatRowActions,
) {
    val s = LocalStrings.current

    // Menu item that closes the menu before running its action.
    @Composable
    fun entry(label: String, key: String?, icon: ImageVector, action: () -> Unit) {
        // A null key leaves trailingIcon null, so the item shows no shortcut hint; the hint
        // letters are display text only and this menu handles no key presses.
        DropdownMenuItem(
            trailingIcon = key?.let { { Text(it) } },
            text = { Text(label) },
            onClick = { onDismiss(); action() },
            leadingIcon = { Icon(icon, contentDescription = null) },
        )
    }

    TmDropdownMenu(expanded, onDismiss) {
        entry(s.openChat, "↵", Icons.Filled.OpenInNew) { onOpen() }
        // The label and icon both follow the current favourite flag, so the item reads as a
        // toggle; onStar takes no argument, so the caller decides the new state.
        entry(
            if (favourite) s.removeFromFavourites else s.addToFavourites,
            "★",
            if (favourite) Icons.Filled.Star else Icons.Filled.StarBorder,
        ) { onStar() }
        entry(s.chatPlayTop, "A", Icons.Filled.PlayArrow) { actions.playTop(chat) }
        entry(s.chatPlayOldest, "D", Icons.Filled.SkipNext) { actions.playOldest(chat) }
        entry(s.chatPlayRandom, "F", Icons.Filled.Shuffle) { actions.playRandom(chat) }
        entry(s.chatShuffle, "G", Icons.Filled.Shuffle) { actions.shuffle(chat) }
        entry(s.chatBrowse, "B", Icons.AutoMirrored.Filled.List) { actions.browse(chat) }
        entry(s.chatClose, "S", Icons.Filled.Close) { actions.close(chat) }
        // The web interface entry is added only on macOS; elsewhere the menu has one item fewer.
        if (CHATS_ON_MAC) {
            entry(s.mpvWebInterfaceOpen, null, Icons.Filled.OpenInNew) { actions.openWebUi(chat) }
        }
    }
}

/**
 * A getter rather than a stored value, so OsInfo.isMac is read again each time the menu composes.
 */
private val CHATS_ON_MAC: Boolean
    get() = OsInfo.isMac

@Composable
private fun ChatsSearchBar(
    state: ShellState,
    query: MutableState<String>,
    s: Messages,
    nav: KeyboardNav,
) {
    // When choosing chats is not allowed, the button is left out entirely rather than shown
    // disabled.
    if (state.chooseChatsAllowed) {
        ChooseChatsButton(
            size = CHOOSE_CHATS_SIZE,
            shortcut = CHOOSE_CHATS_SHORTCUT,
            onClick = { state.chooseChats() },
        )
    }
    // Typing writes straight into query, and the field's width stays between 160 and 280 dp; the
    // last argument moves keyboard navigation focus to index 0.
    SearchField(
        query.value,
        { query.value = it },
        s.chatsSearch,
        state.searchFocus,
        Modifier.widthIn(160.dp, 280.dp),
        { nav.focus(0) },
    )
}
