package com.telronix.desktop.player

import com.telronix.desktop.cast.SwitchingEngine
import kotlinx.coroutines.flow.first

/** Suspends until the engine's state reports that playback is running. */
internal suspend fun awaitPlaying(engine: SwitchingEngine): PlaybackStatus = engine.state.first(::isPlaybackReady)
