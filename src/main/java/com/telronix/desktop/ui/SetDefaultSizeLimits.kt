package com.telronix.desktop.ui

import com.telronix.data.SettingsStore

/** Reset the file-size filter limits. */
suspend fun setDefaultSizeLimits(settings: SettingsStore) {
    // The maximum is written before the minimum as two separate suspend calls, so observers may
    // briefly see the new maximum with the old minimum. 8 GiB is 8,589,934,592 bytes.
    settings.setMaxSizeBytes(8L * 1024 * 1024 * 1024) // 8 GiB
    // 400 MiB is 419,430,400 bytes.
    settings.setMinSizeBytes(400L * 1024 * 1024) // 400 MiB
}
