/*
 * Opens a media item for casting. It clears the engine's per-item state, probes the stream, and
 * gets a format plan that the receiver adapts. If the plan is castable, it starts the server and
 * the first route. Otherwise, or on any other error, it publishes a failed state.
 */
package com.telronix.desktop.cast

import com.telronix.cast.CastFormats
import com.telronix.cast.CastPhase
import com.telronix.cast.CastPlace
import com.telronix.cast.CastRefusal
import com.telronix.cast.MediaProbe
import com.telronix.desktop.player.OpenPrefs
import com.telronix.desktop.player.PlaybackStatus
import com.telronix.i18n.L
import com.telronix.platform.Logger

import java.io.IOException
import java.util.concurrent.CancellationException

import org.openani.mediamp.source.MediaData

internal suspend fun CastPlaybackEngine.runOpen(data: MediaData, startAtMs: Long, prefs: OpenPrefs) {
    // Runs before `data` is reassigned, so it acts on the previous item.
    closeData()
    this.data = data
    _state.value = PlaybackStatus(loading = true, volume = volumePercent())
    _phase.value = CastPhase.Starting
    subs.clear()
    activeSub = null
    hlsText = null
    place = CastPlace(startAtMs)

    try {
        val src = StreamBytesCastSource.of(data) ?: throw IOException(L.castCannotCastContainer)
        source = src
        name = StreamBytesCastSource.nameOf(data)
        val p = MediaProbe.of(src, name)
        probe = p

        // Stays null when no language is preferred or no audio track matches it.
        val preferred = prefs.audioLanguage?.let { lang ->
            p.audio.firstOrNull { sameLanguage(it.language, lang) }?.number
        }
        // Transcoding and scaling are both disallowed, so the plan can only accept the stream as
        // it is.
        val pl = receiver.adapt(CastFormats.plan(p, receiver.caps, preferred, allowTranscode = false, allowScale = false))
        plan = pl
        Logger.i("CastEngine", "Plan for $name on ${receiver.model} (${receiver.kind}): $pl ($p)")

        if (!pl.castable) {
            val reason = when (pl.refusal) {
                CastRefusal.VideoCodec -> L.castCannotCastPicture
                CastRefusal.Resolution -> L.castPictureTooLarge
                else -> L.castCannotCastContainer
            }
            throw IOException(reason)
        }

        audio = pl.audioTrack
        speed = prefs.speed
        ensureServer()
        // The route index is reset before `watch` and `startRoute` so each open begins from the
        // first route.
        routeIndex = 0
        watch()
        startRoute(startAtMs)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        Logger.w("CastEngine", "Cast open failed", e)
        // Falls back to `failureText()` when the exception carries no message.
        _state.value = PlaybackStatus(error = e.message ?: failureText())
        _phase.value = CastPhase.Failed
    }
}
