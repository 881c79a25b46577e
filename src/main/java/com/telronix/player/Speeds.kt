package com.telronix.player

import java.util.Locale

/** Measures a byte rate from growing totals over the last few seconds. */
class SpeedMeter(private val windowMs: Long = 3_000L) {
    private val samples = ArrayDeque<Pair<Long, Long>>()

    /** Bytes per second over the window; 0 until two samples half a second apart are in. */
    var bytesPerSec: Long = 0L
        private set

    /** Records the total [bytes] seen at [now]; a total that fell (another file) starts over. */
    fun sample(bytes: Long, now: Long) {
        if (samples.isNotEmpty() && bytes < samples.last().second) reset()
        samples.addLast(now to bytes)
        while (samples.size > 2 && now - samples.first().first > windowMs) samples.removeFirst()
        val (t0, b0) = samples.first()
        if (now - t0 >= 500) bytesPerSec = (bytes - b0) * 1000 / (now - t0)
    }

    fun reset() {
        samples.clear()
        bytesPerSec = 0L
    }
}

/** The line speed seen while streaming, smoothed, for choices that depend on it. */
object LineSpeed {
    @Volatile
    var bytesPerSec: Long = 0L
        private set

    /** Adds a measured rate; zero says nothing about the line and is skipped. */
    fun note(rate: Long) {
        if (rate <= 0) return
        bytesPerSec = if (bytesPerSec == 0L) rate else (bytesPerSec * 3 + rate) / 4
    }
}

object StreamStats {
    /** 1536 gives "1.5 KB"; binary steps, one decimal from KB on. */
    fun formatBytes(bytes: Long): String {
        if (bytes < 1024) return "$bytes B"
        var value = bytes.toDouble()
        var unit = 0
        while (value >= 1024 && unit < UNITS.size) {
            value /= 1024
            unit++
        }
        return String.format(Locale.ROOT, "%.1f %s", value, UNITS[unit - 1])
    }

    private val UNITS = listOf("KB", "MB", "GB", "TB")
}

/** The part of a file that low-storage mode keeps on disk while it plays. */
object LowStorageWindow {
    /** The smallest window that still lets playback run ahead of the download. */
    private const val MIN_WINDOW = 64L shl 20

    /** [desiredBytes], but at most a quarter of [volumeTotalBytes], and never under 64 MiB. */
    fun windowBytes(volumeTotalBytes: Long, desiredBytes: Long): Long =
        desiredBytes.coerceAtMost(volumeTotalBytes / 4).coerceAtLeast(MIN_WINDOW)

    /** Room a low-storage download needs: the window, or less when less than that is left. */
    fun roomNeeded(remainingBytes: Long, windowBytes: Long): Long = minOf(remainingBytes, windowBytes).coerceAtLeast(0)
}
