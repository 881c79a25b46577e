/*
 * Picks which settings page to draw for a category. The setup-choices page is drawn on its own
 * with 8dp vertical padding. Every other category draws its rows inside one shared SettingsColumn
 * with 4dp padding and the standard divider inset. Each page gets only the constructor values it
 * uses.
 */
package com.telronix.desktop.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.telronix.data.ChatSummary
import com.telronix.ui.components.JumpTarget
import com.telronix.ui.components.settingsDividerStart
import com.telronix.ui.onboarding.SetupStep

/**
 * Desktop settings pages: renders the rows of one [SettingsCategory] inside a [SettingsColumn].
 *
 * [jumps] maps each [SetupStep] to the [JumpTarget] it reveals and is handed to the rows that
 * support jumping. [cameFromStep] and [onJump] are passed to the setup-choices page.
 */
class SettingsPages(
    val state: ShellState,
    val version: String,
    val chatList: List<ChatSummary>,
    val jumps: Map<SetupStep, JumpTarget>,
    val cameFromStep: SetupStep?,
    val onJump: (SetupStep) -> Unit,
    val onPin: (DesktopPinFlow) -> Unit,
    val onKidsChats: () -> Unit,
    val onShowAbout: () -> Unit,
) {
    @Composable
    fun Content(category: SettingsCategory) {
        // This 8dp padding goes only to the setup-choices page, not to the column below.
        val scrollModifier = Modifier.padding(vertical = 8.dp)
        // The early return means setup choices never reach SettingsColumn, so it is not wrapped
        // with the dividers the other pages get.
        if (category == SettingsCategory.SetupChoices) {
            SetupChoicesContent(state, cameFromStep, onJump, scrollModifier)
            return
        }
        SettingsColumn(
            modifier = Modifier.padding(vertical = 4.dp),
            dividerStart = settingsDividerStart,
        ) {
            // The jump map reaches only Playback, Library and Storage, so only those pages can
            // reveal a setup step's target.
            when (category) {
                SettingsCategory.Appearance -> AppearanceRows(state)
                SettingsCategory.Playback -> PlaybackRows(state, jumps)
                SettingsCategory.Subtitles -> SubtitlesRows(state)
                SettingsCategory.Mouse -> MouseRows(state)
                SettingsCategory.Library -> LibraryRows(state, chatList, jumps)
                SettingsCategory.Home -> HomeLayoutRows(state)
                SettingsCategory.Notifications -> NotificationRows(state)
                SettingsCategory.Storage -> StorageGroup(state, jumps)
                SettingsCategory.Account -> AccountRows(state, onPin = onPin, onKidsChats = onKidsChats)
                SettingsCategory.About -> AboutRows(state, onShowAbout = onShowAbout, version = version)
                // This branch is never taken because of the early return above; it gives every
                // category a branch.
                SettingsCategory.SetupChoices -> {}
            }
        }
    }
}
