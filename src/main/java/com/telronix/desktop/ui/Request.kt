package com.telronix.desktop.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** Busy and error state of a request. */
private class Request {
    /**
     * Backed by Compose state so that readers recompose when a value changes.
     */
    var busy: Boolean by mutableStateOf(false)
    var error: String? by mutableStateOf(null)
}
