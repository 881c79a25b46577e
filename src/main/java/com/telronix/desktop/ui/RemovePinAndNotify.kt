package com.telronix.desktop.ui

import com.telronix.data.SettingsStore
import com.telronix.i18n.Messages

// Removes the stored PIN, then shows the "PIN removed" toast.
suspend fun removePinAndNotify(settings: SettingsStore, toast: (String) -> Unit, s: Messages) {
    // If removePin throws, the toast never shows.
    settings.removePin()
    toast(s.lockPinRemovedToast)
}
