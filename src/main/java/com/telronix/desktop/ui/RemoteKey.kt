package com.telronix.desktop.ui

/**
 * A remote-control key that Compose does not name. [PlayPause] is the combined play/pause key.
 */
enum class RemoteKey { Back, PlayPause, Play, Pause, Stop, Next, Previous, Rewind, FastForward, Home, Menu }
