package com.telronix.desktop.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.telronix.ui.i18n.LocalStrings

/**
 * Whether the focus moves by keyboard ([keyboard]), so the settings rows show focus rings only
 * then; [lastPressNanos] is when the mouse was last pressed.
 */
class KeyboardFocus {
    var keyboard by mutableStateOf(false)
    var lastPressNanos = 0L
}

/** A question a settings page asks before an [action] that can't be taken back. */
class Confirm(val title: String, val message: String, val detail: String? = null, val action: () -> Unit) {
    fun onConfirm() = action()
}

/** The settings category's name. */
internal fun titleOf(category: SettingsCategory): String = LocalStrings.current.let { s ->
    when (category) {
        SettingsCategory.Appearance -> s.settingsAppearance
        SettingsCategory.Playback -> s.settingsPlayback
        SettingsCategory.Subtitles -> s.settingsSubtitles
        SettingsCategory.Mouse -> s.settingsMouse
        SettingsCategory.Library -> s.settingsLibrary
        SettingsCategory.Home -> s.browseTabHome
        SettingsCategory.Notifications -> s.settingsNotifications
        SettingsCategory.Storage -> s.settingsStorage
        SettingsCategory.Account -> s.settingsAccountSignedIn
        SettingsCategory.About -> s.settingsHelp
        SettingsCategory.SetupChoices -> s.settingsSetupChoices
    }
}
