package com.telronix.cast

import kotlin.math.abs

/** Where a cast stands, as the player shows it. */
enum class CastPhase { Starting, Buffering, Playing, Paused, Ended, Stopped, Failed }

/**
 * What the player shows for a receiver's report: the [phase], the position it [reported],
 * and whether the user last asked for [playing].
 */
data class CastView(val phase: CastPhase, val reported: Long, val playing: Boolean) {
    /** The button shows "pause" while playback is wanted and not over. */
    val showsPause: Boolean get() = playing && phase !in setOf(CastPhase.Ended, CastPhase.Stopped, CastPhase.Failed)

    val busy: Boolean get() = phase == CastPhase.Starting || phase == CastPhase.Buffering
}

/**
 * Turns receiver reports into a [CastView]. Receivers answer late: after a load one still
 * reports the idle player it had before, and after play or pause the old state for a moment.
 * Within a short grace window those stale reports are read as what was asked for.
 */
class CastStateMapper {
    private var loadedAt = Long.MIN_VALUE / 2
    private var requestedAt = Long.MIN_VALUE / 2
    private var wantPlaying = true

    fun loaded(nowMs: Long, playing: Boolean) {
        loadedAt = nowMs
        wantPlaying = playing
    }

    fun requested(playing: Boolean, nowMs: Long) {
        requestedAt = nowMs
        wantPlaying = playing
    }

    fun map(media: ReceiverMedia?, loading: Boolean, nowMs: Long, fallback: Long, duration: Long): CastView {
        if (loading || media == null) return CastView(CastPhase.Starting, fallback, wantPlaying)
        val fresh = nowMs - loadedAt < LOAD_GRACE_MS
        val phase = when (media.state) {
            ReceiverState.Playing -> CastPhase.Playing
            ReceiverState.Paused -> CastPhase.Paused
            ReceiverState.Buffering, ReceiverState.Loading -> CastPhase.Buffering
            ReceiverState.Idle -> when (media.idleReason) {
                IdleReason.Finished -> CastPhase.Ended
                IdleReason.Error -> CastPhase.Failed
                // The idle player from before this load is still being reported.
                null -> if (fresh) CastPhase.Starting else CastPhase.Stopped
                else -> CastPhase.Stopped
            }
        }
        val position = if (phase == CastPhase.Playing) {
            media.positionMs + ((nowMs - media.atMs).coerceAtLeast(0) * media.rate).toLong()
        } else {
            media.positionMs
        }
        val clamped = if (duration > 0) position.coerceIn(0, duration) else position.coerceAtLeast(0)
        // Past the grace window the receiver's own state wins over what was asked.
        if (nowMs - requestedAt >= REQUEST_GRACE_MS && phase in setOf(CastPhase.Playing, CastPhase.Paused)) {
            wantPlaying = phase == CastPhase.Playing
        }
        return CastView(phase, clamped, wantPlaying)
    }

    private companion object {
        const val LOAD_GRACE_MS = 8_000L
        const val REQUEST_GRACE_MS = 3_000L
    }
}

/**
 * The position the progress bar shows. After a load or seek it holds the target until the
 * receiver reports a position near it, or until it has had long enough to get there.
 */
class CastPlace(startMs: Long = 0) {
    var ms: Long = startMs
        private set
    private var expecting = false
    private var since = 0L

    fun expect(targetMs: Long, nowMs: Long) {
        ms = targetMs
        expecting = true
        since = nowMs
    }

    fun heard(view: CastView, nowMs: Long) {
        if (view.phase !in setOf(CastPhase.Playing, CastPhase.Paused, CastPhase.Ended)) return
        if (expecting && abs(view.reported - ms) > NEAR_MS && nowMs - since < EXPECT_MS) return
        expecting = false
        ms = view.reported
    }

    private companion object {
        const val NEAR_MS = 3_000L
        const val EXPECT_MS = 10_000L
    }
}
