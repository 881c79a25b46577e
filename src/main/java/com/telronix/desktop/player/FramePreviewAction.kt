package com.telronix.desktop.player

import androidx.compose.ui.graphics.ImageBitmap

import com.telronix.desktop.cast.SwitchingEngine

/**
 * Supplies preview frames: grabs a 480x270 frame at position [at].
 */
internal class FramePreviewAction(
    private val engine: SwitchingEngine,
) : suspend (Long) -> ImageBitmap? {
    /**
     * The size is always 480x270, a 16:9 ratio, for every requested position.
     */
    override suspend fun invoke(at: Long) = engine.previewFrame(at, 480, 270)
}
