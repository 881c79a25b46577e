/*
 * Navigation destinations with labels read from L; Downloads and Settings count as modal.
 */
package com.telronix.desktop.ui

import com.telronix.i18n.L

internal enum class Destination(private val labelText: () -> String) {
    Home({ L.browseTabHome }),
    History({ L.browseTabHistory }),
    Favourites({ L.navFavourites }),
    Chats({ L.navChats }),
    Downloads({ L.navDownloads }),
    Settings({ L.navSettings });

    fun isModal(): Boolean = this == Downloads || this == Settings
    /**
     * Recomputed on every read, so it follows the current L text.
     */
    val label: String get() = labelText()
}
