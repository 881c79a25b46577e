package com.telronix.desktop.ui

import com.telronix.ui.browse.ChatAudioList

/**
 * Every call of the returned lambda triggers another receiver.loadMore.
 */
fun audioListLoadMoreSecond(receiver: ChatAudioList): () -> Unit =
        { receiver.loadMore() }
