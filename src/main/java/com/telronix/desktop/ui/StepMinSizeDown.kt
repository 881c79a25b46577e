package com.telronix.desktop.ui

import androidx.compose.runtime.State
import com.telronix.data.SettingsStore
import com.telronix.data.SizeFilter

/** Step the minimum file-size filter down, kept within the current maximum. */
suspend fun stepMinSizeDown(settings: SettingsStore, minSize: State<Long>, maxSize: State<Long>) {
    val cur = minSize.value
    // The step is clamped against the maximum as read now, not when the write lands.
    val next = SizeFilter.clampMin(SizeFilter.step(cur, -1), maxSize.value)
    settings.setMinSizeBytes(next)
}
