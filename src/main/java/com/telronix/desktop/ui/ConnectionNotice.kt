package com.telronix.desktop.ui

/** Connection warning state. */
enum class ConnectionNotice { Hidden, Offline, Reconnecting }
