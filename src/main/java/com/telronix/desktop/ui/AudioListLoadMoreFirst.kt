/*
 * Returns a callback that calls loadMore on the captured list.
 */
package com.telronix.desktop.ui

import com.telronix.ui.browse.ChatAudioList

fun audioListLoadMoreFirst(audioList: ChatAudioList): () -> Unit = { audioList.loadMore() }
