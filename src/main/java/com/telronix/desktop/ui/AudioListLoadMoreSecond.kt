package com.telronix.desktop.ui

import com.telronix.ui.browse.ChatAudioList

/**
 * Every call of the returned lambda triggers another audioList.loadMore.
 */
fun audioListLoadMoreSecond(audioList: ChatAudioList): () -> Unit =
        { audioList.loadMore() }
