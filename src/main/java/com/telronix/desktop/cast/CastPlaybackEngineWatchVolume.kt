/*
 * Republishes the engine's playback state each time the receiver reports a volume change.
 */
package com.telronix.desktop.cast

internal suspend fun CastPlaybackEngine.watchVolume() {
    receiver.volume.collect(VolumeCollector(this))
}
