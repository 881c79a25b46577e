package com.telronix.desktop.ui

import com.telronix.data.SettingsStore
import com.telronix.i18n.Messages

// Forget the remembered chat, then confirm with a toast.
internal suspend fun forgetLastChat(s: SettingsStore, toast: (String) -> Unit, msgs: Messages) {
    s.forgetLastChat()
    // Shown only after forgetting returns; if it throws, no toast appears.
    toast(msgs.settingsForgotLastChat)
}
