package com.telronix.desktop.player

import com.telronix.desktop.cast.SwitchingEngine
import com.telronix.player.SubtitleStyle
import kotlinx.coroutines.flow.FlowCollector

/**
 * Applies the style to the engine only when it differs from the live status.
 */
internal class SubtitleStyleApplier(private val engine: SwitchingEngine) : FlowCollector<SubtitleStyle> {
    override suspend fun emit(style: SubtitleStyle) {
        // Compares with the engine's live style, so a style already showing is not sent again.
        if (style != engine.state.value.subtitleStyle) engine.setSubtitleStyle(style)
    }
}
