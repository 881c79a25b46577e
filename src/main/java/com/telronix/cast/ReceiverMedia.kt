package com.telronix.cast

/** What a receiver's player is doing, the same for Cast and DLNA. */
enum class ReceiverState { Idle, Loading, Buffering, Playing, Paused }

/** Why a receiver went idle. */
enum class IdleReason { Finished, Cancelled, Interrupted, Error }

/**
 * One report from a receiver. [positionMs] was true at [atMs] (milliseconds on the
 * `System.nanoTime` clock) and moves on at [rate] while playing.
 */
data class ReceiverMedia(
    val state: ReceiverState,
    val idleReason: IdleReason?,
    val positionMs: Long,
    val atMs: Long,
    val rate: Double = 1.0,
) {
    companion object {
        /** Cast's `playerState` text; anything unknown counts as idle. */
        fun state(playerState: String): ReceiverState = when (playerState) {
            "PLAYING" -> ReceiverState.Playing
            "PAUSED" -> ReceiverState.Paused
            "BUFFERING" -> ReceiverState.Buffering
            "LOADING" -> ReceiverState.Loading
            else -> ReceiverState.Idle
        }

        /** Cast's `idleReason` text. */
        fun idleReason(reason: String?): IdleReason? = when (reason) {
            "FINISHED" -> IdleReason.Finished
            "CANCELLED" -> IdleReason.Cancelled
            "INTERRUPTED" -> IdleReason.Interrupted
            "ERROR" -> IdleReason.Error
            else -> null
        }
    }
}

/** A track a Cast receiver reports for the loaded media. */
data class RemoteTrack(
    val trackId: Long,
    val type: Type,
    val name: String?,
    val language: String?,
    val trackContentId: String?,
) {
    enum class Type { Audio, Video, Text }
}
