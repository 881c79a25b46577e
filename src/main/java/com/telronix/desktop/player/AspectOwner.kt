package com.telronix.desktop.player

import com.telronix.player.Stereo3d
import com.telronix.player.VideoScale

/**
 * Holds the current video scale and stereo crop state and computes libVLC's aspect-ratio
 * override string from both in one place.
 */
class AspectOwner {

    private var scale: VideoScale = VideoScale.Fit
    private var drawn: Triple<Stereo3d, Int, Int>? = null // (stereo, width, height) of the last applied crop

    /** The display-mode chip changed; returns the recomputed override. */
    @Synchronized
    fun scale(to: VideoScale): String {
        // Only the scale changes here; any stored crop is kept.
        scale = to
        return now()
    }

    /** The stereo crop changed; a stereo mode that is off clears the stored crop. */
    @Synchronized
    fun stereo(stereo: Stereo3d, width: Int, height: Int): String {
        // A stereo mode that is off makes takeIf yield null, so the stored crop is dropped.
        drawn = Triple(stereo, width, height).takeIf { stereo.on }
        return now()
    }

    /** Stereo crop was cleared back to Off. */
    @Synchronized
    fun stereoOff(): String {
        drawn = null
        return now()
    }

    /** Recomputes the aspect-ratio override string from the current state. */
    @Synchronized
    fun now(): String = drawn.let {
        // Without a stored crop, the override gets Stereo3d.OFF with width and height 0.
        VideoAspect.override(scale, it?.first ?: Stereo3d.OFF, it?.second ?: 0, it?.third ?: 0)
    }
}
