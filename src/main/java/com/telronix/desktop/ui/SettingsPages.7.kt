/*
 * Builds the appearance and playback sections of the settings screen as labelled rows, each
 * pairing a title, a description and a key string with a Switch, Segments picker or Stepper. Every
 * control reads its current value from a flow collected as state and writes changes back to one of
 * two stores. App settings from LocalSettings are saved through suspend functions launched in a
 * coroutine scope tied to the composition. Desktop prefs in state.extras.prefs are updated
 * directly with a copied data object. A change shows up in the controls once its store emits the
 * new value and the rows recompose.
 */
package com.telronix.desktop.ui

import androidx.compose.material3.Switch
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import com.telronix.data.AppTypeface
import com.telronix.data.ResumeRewind
import com.telronix.data.UiScale
import com.telronix.desktop.DesktopLayout
import kotlinx.coroutines.launch

@Composable
fun AppearanceRows(state: ShellState) {
    val settings = LocalSettings.current
    // rememberCoroutineScope ties every settings save below to this composable, so a save still
    // running when the rows leave composition is cancelled with the scope.
    val scope = rememberCoroutineScope()
    val typeface by settings.typeface.collectAsState()
    val boldText by settings.boldText.collectAsState()
    val uiScale by settings.uiScale.collectAsState()
    // All desktop-only flags come from this one prefs flow. Each toggle rewrites a single field
    // through copy, so the other fields keep their current values.
    val desktop by state.extras.prefs.flow.collectAsState()
    row("Typeface", "The in-app font. Restart to apply everywhere.", "appearance.typeface") {
        Segments(AppTypeface.entries, typeface, { it.label },
            onChange = { scope.launch { settings.saveTypeface(it) } })
    }
    row("Bold text", "Heavier text throughout the interface.", "appearance.bold-text") {
        Switch(
            boldText,
            onCheckedChange = { on -> scope.launch { settings.saveBoldText(on) } })
    }
    row("Layout", "Controls on the window edges, or floating over the video.", "desktop.layout") {
        // A big-screen override takes precedence over the saved layout.
        val picked = BigScreen.override ?: desktop.layout
        // The highlighted segment follows picked, so while an override is set it shows the
        // override rather than the saved layout.
        Segments(DesktopLayout.entries, picked, { it.label }, onChange = { pickLayout(state, it) })
    }
    row(
        "Display size",
        "Scales all text and controls for very-high-resolution screens. Takes effect next launch.",
        "desktop.display-size"
    ) {
        Segments(
            UiScale.entries, uiScale, { it.label },
            onChange = { scope.launch { settings.saveUiScale(it) } }
        )
    }
    row("Full window while playing", "Hides the OS title bar while a video is on screen.", "desktop.full-window") {
        Switch(
            desktop.fullWindowOnPlayback,
            onCheckedChange = { on -> state.extras.prefs.update { it.copy(fullWindowOnPlayback = on) } })
    }
    row(
        "Always show title bar", "Hide the window decorations in menus too - a clean bezel-free frame. " +
                "The game bar's minimize, maximize and close buttons then stand in for them " +
                "(drag its edge to resize the window). Keyboard: alt+F4 closes, alt+tab switches windows.",
        "desktop.self-decorated"
    ) {
        // The switch position is read from the desktop prefs flow, while its change goes through
        // the settings store's saveAppearanceFlag rather than prefs.update.
        Switch(
            desktop.selfDecorated,
            onCheckedChange = { on -> scope.launch { settings.saveAppearanceFlag(on) } })
    }
    row(
        "Mouseover wake", "Waking from OSD hiding with movement only. Move the mouse over the " +
                "video to bring up the overlay instead of just the cursor.", "desktop.mouseover-wake"
    ) {
        Switch(
            desktop.mouseoverWake,
            onCheckedChange = { on -> state.extras.prefs.update { it.copy(mouseoverWake = on) } })
    }
}

@Composable
private fun PlaybackRows(state: ShellState) {
    val settings = LocalSettings.current
    val scope = rememberCoroutineScope()
    // Until the playback flow and the rewind flow first emit, the rows render from a default
    // TouchPrefs and a resume rewind of 0 ms.
    val touchPrefs by LocalPlaybackSettings.current.collectAsState(TouchPrefs())
    val resumeRewindMs by LocalResumeRewindMs.current.collectAsState(0L)
    val desktop by state.extras.prefs.flow.collectAsState()
    row(
        "Rewind on resume", "Skip back a moment when continuing a movie, so you get a quick " +
                "refresher of what was happening.", "playback.rewind"
    ) {
        Switch(
            touchPrefs.rewindOnResume,
            onCheckedChange = { on -> scope.launch { settings.saveRewindEnabled(on) } })
    }
    row("Autoplay next", "Start the next episode when one finishes.", "playback.autoplay") {
        Switch(
            touchPrefs.autoplayNext,
            onCheckedChange = { on -> scope.launch { settings.saveAutoplayNext(on) } })
    }
    row("Remember position", "Continue videos from where you stopped.", "playback.remember-position") {
        Switch(
            touchPrefs.rememberPosition,
            onCheckedChange = { on -> scope.launch { settings.saveRememberPosition(on) } })
    }
    // Like the other desktop-prefs toggles, this updates the prefs directly instead of launching a
    // save in the coroutine scope.
    row("Pause when minimized", "Pause playback while the window is minimized.", "desktop.pause-minimized") {
        Switch(
            desktop.pauseWhenMinimized,
            onCheckedChange = { on -> state.extras.prefs.update { it.copy(pauseWhenMinimized = on) } })
    }
    row(
        "Touchscreen mode", "Tappable skip buttons, swipe-to-seek, and larger touch targets - " +
                "for touchscreen-first systems where this build is the whole interface.", "playback.touchscreen"
    ) {
        Switch(
            touchPrefs.touchscreenMode,
            onCheckedChange = { on -> scope.launch { settings.saveTouchOn(on) } })
    }
    row("Keep screen awake", "Stop the screen from sleeping during playback.", "desktop.keep-awake") {
        Switch(
            desktop.keepAwake,
            onCheckedChange = { on -> state.extras.prefs.update { it.copy(keepAwake = on) } })
    }
    row(
        "Auto-hide controls", "Inactive timeout for titles, captions, media controls and the " +
                "mouse cursor while the video is playing; moving the mouse wakes the controls.",
        "playback.controls-timeout"
    ) {
        // The stepper holds no value of its own. saveControlsTimeout receives the whole choice
        // list and a step of -1 or +1, and works out the new timeout itself. Each button is
        // disabled by comparing the current timeout with one end of the list: when it equals
        // choices.last(), canIncrease is false. A current value that matches neither end leaves
        // both buttons enabled.
        val choices = TouchPrefs.CONTROLS_TIMEOUT_CHOICES_MS
        Stepper(
            onDecrease = { scope.launch { settings.saveControlsTimeout(choices, -1) } },
            onIncrease = { scope.launch { settings.saveControlsTimeout(choices, 1) } },
            canDecrease = touchPrefs.controlsTimeoutMs != choices.first(),
            canIncrease = touchPrefs.controlsTimeoutMs != choices.last(),
        )
    }
    row(
        "Resume rewind",
        "How far back playback rewinds when continuing from a saved position (off = none).",
        "playback.resume-rewind"
    ) {
        // Segment values are the raw millisecond counts in ResumeRewind.CHOICES_MS, labelled
        // through ResumeRewind.label. The picked count is passed unchanged to saveResumeRewind.
        val choicesMs = ResumeRewind.CHOICES_MS
        Segments(
            choicesMs, resumeRewindMs,
            { ms -> ResumeRewind.label(ms) },
            onChange = { scope.launch { settings.saveResumeRewind(it) } })
    }
}
