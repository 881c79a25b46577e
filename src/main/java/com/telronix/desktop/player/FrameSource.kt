package com.telronix.desktop.player

import androidx.compose.ui.graphics.ImageBitmap
import com.telronix.platform.LruMap
import com.telronix.platform.Logger
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Produces seek preview frames one at a time. Frames that arrive are kept in
 * a small cache; a time whose fetch failed is declined for a few seconds
 * instead of being asked for again straight away.
 *
 * [landed] counts answered requests — a frame arriving, a fetch failing, or
 * a request that needed no fetch at all — so whoever is waiting on this
 * knows to look again.
 */
class FrameSource(
    private val durationMs: () -> Long = { 0L },
    private val fetch: suspend (Long) -> ImageBitmap?,
) {
    private val cache = LruMap<Long, ImageBitmap>(32)
    private val misses = LruMap<Long, Long>(32)
    private val wanted = MutableStateFlow<Long?>(null)

    val landed = MutableStateFlow(0L)

    /** The timestamp worth asking for a given playback position. */
    fun timeFor(positionMs: Long): Long {
        val step = stepMs()
        // With a 600,000 ms file the step is 5,000, so position 12,345 gives 10,000 + 2,500 =
        // 12,500, the middle of its slot.
        return (positionMs / step) * step + step / 2
    }

    /** Spacing between frames, from the length of the file. */
    private fun stepMs(): Long =
        (durationMs() / SLOTS).coerceIn(MIN_STEP_MS, MAX_STEP_MS)

    fun cached(at: Long): ImageBitmap? = cache.get(at)

    /** Whether a fetch at [at] failed within the last [MISS_MEMORY_MS]. */
    fun declined(at: Long): Boolean {
        val missedAt = misses.get(at) ?: return false
        // Once the miss is older than four seconds, the time is fetched again.
        return System.currentTimeMillis() - missedAt < MISS_MEMORY_MS
    }

    fun want(at: Long) {
        if (cached(at) != null || declined(at)) {
            // Nothing to fetch, but whoever asked still needs to know.
            landed.value++
        } else {
            // Setting a time that is already pending emits nothing new, so repeat asks never queue
            // a second fetch.
            wanted.value = at
        }
    }

    /**
     * Drives the grabs: fetches each wanted time that is not cached yet,
     * one at a time. Never returns normally.
     */
    suspend fun run() {
        wanted.collect { at ->
            if (at == null || cached(at) != null) return@collect

            val frame = try {
                fetch(at)
            } catch (c: CancellationException) {
                // Cancellation is rethrown so stopping the collector ends the loop instead of
                // recording a miss.
                throw c
            } catch (t: Throwable) {
                Logger.w(TAG, "Frame grab at $at ms failed", t)
                null
            }

            if (frame != null) cache[at] = frame else misses[at] = System.currentTimeMillis()

            // Only take back the request this frame answered.
            if (wanted.value == at) wanted.value = null

            landed.value++
        }
    }

    private companion object {
        const val TAG = "SeekFrames"
        const val SLOTS = 120L
        const val MIN_STEP_MS = 1_000L
        const val MAX_STEP_MS = 10_000L
        const val MISS_MEMORY_MS = 4_000L
    }
}
