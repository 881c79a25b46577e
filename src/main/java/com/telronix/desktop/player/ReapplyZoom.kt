/*
 * Re-sends the stored zoom to the engine through applyZoom, together with the video box size,
 * playback status and flash holder, and does nothing while the picture is unzoomed.
 */
package com.telronix.desktop.player

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.unit.IntSize
import com.telronix.desktop.cast.SwitchingEngine
import com.telronix.player.PictureZoom

/** Reapplies the current zoom if the picture is zoomed. */
internal fun reapplyZoom(
    zoom: MutableState<PictureZoom>,
    engine: SwitchingEngine,
    videoBox: MutableState<IntSize>,
    status: State<PlaybackStatus>,
    flash: MutableState<Flash?>,
) {
    // The zoom is read twice, once to test zoomed and once as the value handed to applyZoom, with
    // announce switched off.
    if (readZoom(zoom).zoomed) applyZoom(engine, videoBox, status, zoom, flash, readZoom(zoom), announce = false)
}
