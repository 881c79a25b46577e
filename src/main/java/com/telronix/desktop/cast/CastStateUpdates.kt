/*
 * Chooses which playback status flow cast code observes for a given engine.
 */
package com.telronix.desktop.cast

import com.telronix.desktop.player.PlaybackEngine
import com.telronix.desktop.player.PlaybackStatus
import kotlinx.coroutines.flow.Flow

/**
 * A SwitchingEngine yields its updates flow; any other engine falls back to state.
 */
internal fun PlaybackEngine.stateUpdates(): Flow<PlaybackStatus> =
    (this as? SwitchingEngine)?.updates ?: state
