package com.telronix.desktop.cast

/** Volume state of the receiver. */
data class RemoteVolume(val level: Double = 1.0, val muted: Boolean = false, val fixed: Boolean = false)
