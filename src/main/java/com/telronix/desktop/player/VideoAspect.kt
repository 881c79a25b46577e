package com.telronix.desktop.player

import com.telronix.player.Stereo3d
import com.telronix.player.VideoScale
import java.util.Locale

/**
 * Maps a [VideoScale] onto an aspect override string and the matching [Fill].
 */
object VideoAspect {
    /** No override: the source's own aspect is kept. */
    const val NONE = "no"

    /** The VR view of a stereo source gets double the scale's ratio. */
    fun override(scale: VideoScale, stereo: Stereo3d, width: Int, height: Int): String {
        val ratio = scale.ratio
        return when {
            // A fixed ratio wins. Otherwise it comes from the frame size and stereo mode, or NONE
            // if that gives nothing.
            ratio != null -> format(
                if (stereo.on && stereo.view == Stereo3d.View.Vr) ratio * 2 else ratio
            )
            else -> Stereo3d.aspect(width, height, stereo)?.let(::format) ?: NONE
        }
    }

    /**
     * Stretch alone drops the aspect, and Crop alone gets full panscan.
     */
    fun fill(scale: VideoScale): Fill = when (scale) {
        VideoScale.Crop -> Fill(keepAspect = true, panscan = 1.0)
        VideoScale.Stretch -> Fill(keepAspect = false, panscan = 0.0)
        else -> Fill(keepAspect = true, panscan = 0.0)
    }

    /** Scaling settings for a [VideoScale]. */
    data class Fill(
        val keepAspect: Boolean,
        val panscan: Double,
    )

    /**
     * Locale.ROOT keeps a dot as the decimal separator, so 4/3 always gives "1.333333".
     */
    private fun format(aspect: Double): String = String.format(Locale.ROOT, "%.6f", aspect)
}
