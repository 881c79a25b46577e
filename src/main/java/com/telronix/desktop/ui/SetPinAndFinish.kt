package com.telronix.desktop.ui

import com.telronix.data.AppLockSettings
import com.telronix.data.SettingsStore
import com.telronix.i18n.Messages

// Persists the PIN; in the kids flow also turns the kids lock on and opens the chat picker
//  when no kids chats are chosen yet. Always ends with the "PIN set" toast.
suspend fun setPinAndFinish(
    settings: SettingsStore,
    pin: String,
    flow: DesktopPinFlow,
    appLock: AppLockSettings,
    onKidsChats: () -> Unit,
    toast: (String) -> Unit,
    s: Messages,
) {
    // If setPin throws, the kids lock stays off and no toast appears.
    settings.setPin(pin)
    when (flow) {
        DesktopPinFlow.SetForKids -> {
            settings.setKidsLock(true)
            // appLock is the caller's value, not re-read after setPin or setKidsLock.
            if (appLock.kidsChats.isEmpty()) onKidsChats()
            toast(s.lockPinSetToast)
        }
        else -> toast(s.lockPinSetToast)
    }
}
