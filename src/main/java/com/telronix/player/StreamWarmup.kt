package com.telronix.player

import com.telronix.data.MediaItem
import com.telronix.data.Td
import com.telronix.platform.Logger

/**
 * Starts a video's download before the player opens it, so the open finds its first bytes on disk:
 * TDLib begins at the resume point (or the start) while the player screen is still getting ready.
 * The player's own stream then asks at a higher priority and takes the download over.
 */
object StreamWarmup {
    /** Whether low-storage mode is on; it warms less, since every byte counts against the window. */
    @Volatile
    var lowStorage: () -> Boolean = { false }

    /** Whether warming may run at all. */
    @Volatile
    var allowed: () -> Boolean = { true }

    /** Below the player's own stream (32), above background downloads. */
    private const val PRIORITY = 16
    private const val WARM_BYTES = 16L shl 20
    private const val LOW_STORAGE_BYTES = 4L shl 20
    private const val SESSION_WAIT_MS = 5_000L

    /**
     * Warms [item]; [resumeStart] gives the position the player will start at, asked only here.
     * Without a session within a few seconds nothing is warmed.
     */
    suspend fun warm(item: MediaItem, resumeStart: (suspend () -> Long)?) {
        if (!allowed() || item.fileId == 0) return
        val client = Td.awaitConnectedSessionOrNull(SESSION_WAIT_MS)?.client ?: return
        val startMs = resumeStart?.invoke() ?: 0L
        val durationMs = item.durationSec * 1000L
        // The byte at the same share of the file as the resume point is of the video.
        val offset = if (startMs > 0 && durationMs > 0 && item.sizeBytes > 0) {
            (item.sizeBytes.toDouble() * startMs / durationMs).toLong().coerceIn(0, item.sizeBytes - 1)
        } else {
            0L
        }
        val limit = if (lowStorage()) LOW_STORAGE_BYTES else WARM_BYTES
        Logger.i("StreamWarmup", "Warming ${item.fileId} from $offset")
        client.downloadFile(item.fileId, PRIORITY, offset, limit, false)
    }
}
