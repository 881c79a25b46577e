package com.telronix.desktop.ui

import com.telronix.data.MediaItem

/**
 * What the details overlay is opened with: the item plus details about the surface that
 * opened it.
 *
 * [onClosed] is called when the details are dismissed.
 */
class DetailRequest(
    val item: MediaItem,
    val chatTitle: String,
    val outsideChat: Boolean = false,
    val selectThis: (() -> Unit)? = null,
    val onClosed: () -> Unit = {},
)
