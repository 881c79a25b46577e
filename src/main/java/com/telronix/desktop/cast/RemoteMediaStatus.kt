package com.telronix.desktop.cast

import com.telronix.cast.ReceiverMedia
import com.telronix.cast.RemoteTrack

/**
 * Media status as reported by the receiver.
 *
 * [atNanos] is when the status was observed; the position is extrapolated
 * from it at the reported rate.
 */
data class RemoteMediaStatus(
    val mediaSessionId: Int = 0,
    val playerState: String = "IDLE",
    val idleReason: String? = null,
    val currentTimeMs: Long = 0,
    val durationMs: Long = 0,
    val rate: Double = 1.0,
    val activeTrackIds: List<Int> = emptyList(),
    val atNanos: Long = System.nanoTime(),
    val contentId: String? = null,
    val tracks: List<RemoteTrack> = emptyList(),
    /** Command bitmask the receiver advertises; bit 0x2000 marks rate support. */
    val supportedCommands: Long = 0,
) {
    val playing get() = playerState == "PLAYING"
    /**
     * Only bit 0x2000 is tested; other bits are ignored.
     */
    val supportsRate get() = (supportedCommands and 0x2000L) != 0L

    /**
     * The observation time stays on the nanoTime clock, divided down to ms, not wall-clock time.
     */
    fun toReceiverMedia(): ReceiverMedia = ReceiverMedia(
        ReceiverMedia.state(playerState),
        ReceiverMedia.idleReason(idleReason),
        currentTimeMs,
        atNanos / 1_000_000,
        rate,
    )

    /** Extrapolates the position from [atNanos] at [rate]; unchanged unless playing. */
    fun positionAt(nowNanos: Long = System.nanoTime()): Long {
        if (!playing) return currentTimeMs
        // Whole milliseconds since the observation, with any leftover fraction dropped. For
        // example, 2_500_000_000 ns at rate 1.5 adds 3750 ms.
        val elapsedMs = (nowNanos - atNanos) / 1_000_000
        return currentTimeMs + (elapsedMs * rate).toLong()
    }
}
