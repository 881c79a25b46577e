package com.telronix.desktop.player

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

/** Ignores positions while a seek is pending. */
internal class ProgressCollector(
    val engine: MpvPlaybackEngine,
    val lastAt: Ref.LongRef,
) : FlowCollector<Long> {
    override suspend fun emit(value: Long) {
        if (engine.seekTarget != null) return
        // Throttle position updates to at most one per 250 ms.
        val now = System.currentTimeMillis()
        // A dropped position is not queued; the next one after 250 ms replaces it, so the shown
        // value can lag.
        if (now - lastAt.element < 250L) return
        lastAt.element = now
        engine._state.update { it.copy(positionMs = value) }
    }
}
