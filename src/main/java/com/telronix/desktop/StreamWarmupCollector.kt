package com.telronix.desktop

import com.telronix.player.StreamWarmup
import kotlinx.coroutines.flow.FlowCollector

internal object StreamWarmupCollector : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        // Low-storage mode follows the setting; warmup itself stays allowed.
        StreamWarmup.lowStorage = { value }

        // Both lambdas are replaced on every emission; lowStorage returns the value captured by
        // this one.
        StreamWarmup.allowed = { true }
    }
}
