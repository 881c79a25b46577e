package com.telronix.desktop.player

/** Stream category of a track. */
enum class TrackType { Audio, Subtitle, Video }
