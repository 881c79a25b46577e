package com.telronix.player

import com.telronix.i18n.Messages
import kotlin.math.pow

/**
 * The line under the player's loader while a video opens: which [stage] the open is at and how far
 * along the line is ([value], 0 to 1). Each stage owns a stretch of the line and creeps through it,
 * halving what is left every two seconds, so the line keeps moving while it waits but never runs
 * into the next stage's stretch. It never moves back.
 */
class OpeningProgress {
    enum class Stage { Connecting, Reading, Seeking, Starting }

    /** What the open has shown so far: bytes the renderer has read, and whether the media opened. */
    data class Signals(val readBytes: Long = 0L, val opened: Boolean = false)

    /** The open resumes from a saved position, which adds the seek stage. */
    var seeks: Boolean = false

    var stage: Stage = Stage.Connecting
        private set

    var value: Float = 0f
        private set

    private var stageAt = -1L

    fun update(signals: Signals, now: Long): Float {
        val reached = when {
            signals.opened -> Stage.Starting
            signals.readBytes >= HEADER_BYTES && seeks -> Stage.Seeking
            signals.readBytes > 0 -> Stage.Reading
            else -> Stage.Connecting
        }
        if (stageAt < 0 || reached > stage) {
            stage = maxOf(stage, reached)
            stageAt = now
        }
        val (from, to) = SPANS.getValue(stage)
        val crept = from + (to - from) * (1 - 0.5.pow((now - stageAt) / 2_000.0))
        value = maxOf(value, crept.toFloat())
        return value
    }

    /** The open is done: the line runs to the end. */
    fun finish(): Float {
        value = 1f
        return value
    }

    companion object {
        /** Past this many bytes the renderer has the container's head and goes to the resume point. */
        private const val HEADER_BYTES = 512L * 1024

        private val SPANS = mapOf(
            Stage.Connecting to (0.0 to 0.15),
            Stage.Reading to (0.15 to 0.6),
            Stage.Seeking to (0.6 to 0.85),
            Stage.Starting to (0.85 to 0.97),
        )

        /** The loader's words for [stage]; a resumed open names its time once it goes there. */
        fun wordsFor(stage: Stage, s: Messages, resumeClock: String?): String = when {
            stage == Stage.Connecting -> s.playerConnectingTelegram
            stage >= Stage.Seeking && resumeClock != null -> s.playerResumingFrom(resumeClock)
            else -> s.playerOpeningVideo
        }
    }
}
