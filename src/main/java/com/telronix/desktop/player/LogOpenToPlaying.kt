package com.telronix.desktop.player

import com.telronix.data.MediaItem
import com.telronix.desktop.cast.SwitchingEngine
import com.telronix.platform.Logger
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Logs how long the player took from opening to playing, giving up after two minutes.
 */
internal suspend fun logOpenToPlaying(openStartedAt: Long, item: MediaItem, engine: SwitchingEngine) {
    // withTimeoutOrNull yields null after 120 000 ms, so playback that never starts logs nothing.
    val openedToPlaying = withTimeoutOrNull(120_000L) { awaitPlaying(engine) }
    if (openedToPlaying != null) {
        // Elapsed time counts from openStartedAt, so it includes work done before this call.
        Logger.i("PlayerStart", "open to playing ${System.currentTimeMillis() - openStartedAt} ms (file ${item.fileId})")
    }
}
