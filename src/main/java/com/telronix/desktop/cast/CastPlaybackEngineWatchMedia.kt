/*
 * Feeds every media status the receiver emits into the engine's `onMedia` handler.
 */
package com.telronix.desktop.cast

internal suspend fun CastPlaybackEngine.watchMedia() {
    receiver.media.collect(MediaCollector(this))
}
