package com.telronix.desktop.ui

import androidx.compose.runtime.State
import com.telronix.data.SettingsStore
import com.telronix.i18n.Messages

// "Clear all": drop the favourites for the allowed chats, then report how many
// favourites there were.
internal suspend fun clearFavourites(
    s: SettingsStore, favourites: Set<Long>, toast: (String) -> Unit,
    msgs: Messages, allowedChats: State<Set<Long>>,
) {
    // Counted before clearing so the toast reports how many there were, not zero.
    val n = favourites.size
    s.clearFavorites(allowedChats.value)
    toast(msgs.settingsFavouritesCleared(n))
}
