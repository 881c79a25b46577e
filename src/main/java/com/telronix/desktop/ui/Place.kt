/*
 * Lists the shell's navigation targets with their icons; each label is taken from the matching
 * Destination, and go routes the shell there, with Chats opening a browse section instead of a
 * plain destination.
 */
package com.telronix.desktop.ui

import androidx.compose.ui.graphics.vector.ImageVector

import com.telronix.ui.browse.BrowseSection
import com.telronix.ui.browse.BrowseTab
import com.telronix.ui.icons.TmIcons

/**
 * The shell's places. Each label is the matching [Destination]'s, so the wording and translation
 * stay in one place.
 */
internal enum class Place(val icon: ImageVector) {
    Home(TmIcons.home),
    History(BrowseTab.History.icon),
    Favourites(TmIcons.starOutline),
    Chats(BrowseTab.Chats.icon),
    Downloads(TmIcons.download),
    Settings(TmIcons.settings);

    /**
     * Computed on each read, so it follows whatever Destination.label returns at that time.
     */
    val label: String
        get() = when (this) {
            Place.Home -> Destination.Home.label
            Place.History -> Destination.History.label
            Place.Favourites -> Destination.Favourites.label
            Place.Chats -> Destination.Chats.label
            Place.Downloads -> Destination.Downloads.label
            Place.Settings -> Destination.Settings.label
        }

    /** Routes the shell to this place. */
    fun go(state: ShellState) {
        when (this) {
            Place.Home -> state.go(Destination.Home)
            Place.History -> state.go(Destination.History)
            Place.Favourites -> state.go(Destination.Favourites)
            // Chats is the only place not sent through state.go; it opens the Chats tab of the
            // browse section through showChats.
            Place.Chats -> state.showChats(BrowseSection.of(BrowseTab.Chats))
            Place.Downloads -> state.go(Destination.Downloads)
            Place.Settings -> state.go(Destination.Settings)
        }
    }
}
