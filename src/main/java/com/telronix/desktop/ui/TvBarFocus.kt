/*
 * Holds Compose-observed flags for the bar and one FocusRequester per target, with requesterFor
 * mapping a NavPlace to its requester.
 */
package com.telronix.desktop.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.focus.FocusRequester

internal class TvBarFocus {
    /**
     * The setter is module-internal, and readers in composition recompose when the value changes.
     */
    var focused by mutableStateOf(false)
        internal set
    var shown by mutableStateOf(false)
        internal set
    var overArt by mutableStateOf(false)

    var scrolled by mutableStateOf(false)

    val picture = FocusRequester()
    val search = FocusRequester()
    val home = FocusRequester()
    val chats = FocusRequester()
    val chooseChats = FocusRequester()

    /**
     * This is a plain field rather than state, so changing it never triggers recomposition.
     */
    var chooseChatsPressed = false

    // The requester for the given place, or the picture when there is none.
    internal fun requesterFor(place: NavPlace?): FocusRequester =
        when (place) {
            null -> picture
            NavPlace.Home -> home
            NavPlace.Chats -> chats
            NavPlace.Search -> search
        }
}
