package com.telronix.desktop.ui

import androidx.compose.runtime.State
import com.telronix.data.SettingsStore
import com.telronix.data.SizeFilter

/** Step the maximum file-size filter down, kept within the current minimum. */
suspend fun stepMaxSizeDown(settings: SettingsStore, maxSize: State<Long>, minSize: State<Long>) {
    val cur = maxSize.value
    // The step is clamped against the minimum as read now, not when the write lands.
    val next = SizeFilter.clampMax(SizeFilter.step(cur, -1), minSize.value)
    settings.setMaxSizeBytes(next)
}
