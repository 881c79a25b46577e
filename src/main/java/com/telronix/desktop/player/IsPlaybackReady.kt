package com.telronix.desktop.player

/** Playback is running: the file is open, not buffering and has no error. */
internal fun isPlaybackReady(status: PlaybackStatus) = status.opened && !status.buffering && status.error == null
