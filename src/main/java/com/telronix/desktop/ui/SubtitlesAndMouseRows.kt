/*
 * Composable settings rows for subtitles and mouse input, reading the shell's settings store as
 * state flows and writing changes back from coroutines. Flows start from default-constructed
 * values, so the rows can draw before the store emits. The subtitle style dialog shows only while
 * a local flag is set, and its dismiss callback clears that flag.
 */
package com.telronix.desktop.ui

import androidx.compose.material3.Slider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import com.telronix.player.SubtitleStyle
import com.telronix.player.TouchPrefs
import com.telronix.player.TrackPreferences
import com.telronix.ui.i18n.LocalStrings
import com.telronix.ui.icons.TmIcons
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

@Composable
fun SubtitlesRows(state: ShellState) {
    val s = LocalStrings.current
    val settings = state.settings
    val scope = rememberCoroutineScope()
    val subtitleStyle by settings.subtitleStyle.collectAsState(initial = SubtitleStyle())
    val trackPrefs by settings.trackPreferences.collectAsState(initial = TrackPreferences())
    var styling by remember { mutableStateOf(false) }

    Action(
        s.settingsSubtitleStyle, subtitleStyle.summary(), TmIcons.subtitles,
        onClick = { styling = true }
    )
    SubtitleLanguageSettings(settings, trackPrefs, scope)
    LearntLanguagesSetting(settings, scope)
    OnlineSubtitlesGroup()
    // The dialog gets the style most recently collected, so it opens on the stored values.
    if (styling) SubtitleStyleDialog(settings, subtitleStyle) { styling = false }
}

/**
 * Mouse input rows. The wheel-seek flag is read from the shell extras' prefs state
 * rather than from the shared settings store.
 */
@Composable
fun MouseRows(state: ShellState) {
    val s = LocalStrings.current
    val settings = state.settings
    val scope = rememberCoroutineScope()
    val touchPrefs by settings.touchPrefs.collectAsState(initial = TouchPrefs())
    val desktop by state.extras.prefs.state.collectAsState()

    Setting(
        s.settingsHoldSpeed, s.settingsHoldSpeedDetailDesktop,
        icon = SettingsGlyphs.faster,
    ) {
        // With steps = 2 there are two inner stops, so the slider snaps to 0.5, 1.0, 1.5 and 2.0;
        // each value change launches its own IO write, so one drag can start several updates.
        Slider(value = touchPrefs.holdSpeed,
            onValueChange = { v -> scope.launch(Dispatchers.IO) { settings.updateTouchPrefs { p -> p.copy(holdSpeed = v) } } },
            valueRange = 0.5f..2f, steps = 2)
    }

    // The detail text follows the current flag, and a change goes through the extras prefs setter
    // rather than the settings store.
    Toggle(
        s.settingsWheelSeeks,
        if (desktop.wheelSeeks) s.settingsWheelSeeksOn else s.settingsWheelSeeksOff,
        desktop.wheelSeeks, icon = SettingsGlyphs.mouse
    ) { state.extras.prefs.setWheelSeeks(it) }
}
