/*
 * Returns a callback bound to this list; each invocation calls loadMore.
 */
package com.telronix.desktop.ui

import com.telronix.ui.browse.ChatAudioList

fun audioListLoadMoreThird(audioList: ChatAudioList): () -> Unit = { audioList.loadMore() }
