package com.telronix.desktop.player

/** Signals that the video engine is unavailable. */
class VideoEngineUnavailable(message: String, cause: Throwable?) : RuntimeException(message, cause)
