package com.telronix.desktop.ui

import androidx.compose.ui.graphics.vector.ImageVector
import com.telronix.ui.icons.TmIcons
import com.telronix.ui.onboarding.SetupStep

/**
 * One category in the settings nav. [icon] renders its nav row.
 */
enum class SettingsCategory {
    /**
     * Every entry needs a branch in icon, because that when has no else.
     */
    Appearance, Playback, Subtitles, Mouse, Library, Home, Notifications, Storage, Account, About, SetupChoices;

    companion object {
        /** The category holding the setting for [step], or null when no category does. */
        fun holding(step: SetupStep): SettingsCategory? = when (step) {
            SetupStep.Storage -> Storage
            SetupStep.Posters -> Library
            // These steps have no settings category, so callers get null.
            SetupStep.Performance, SetupStep.MobileData, SetupStep.Device, SetupStep.CrashReports -> null
        }
    }

    internal val icon: ImageVector
        get() = when (this) {
            SetupChoices -> TmIcons.checklist
            Appearance -> TmIcons.palette
            Playback -> TmIcons.play
            Subtitles -> TmIcons.subtitles
            Mouse -> SettingsGlyphs.mouse
            Library -> TmIcons.grid
            Home -> TmIcons.home
            Storage -> TmIcons.download
            Notifications -> TmIcons.bell
            Account -> TmIcons.lock
            About -> TmIcons.info
        }
}
