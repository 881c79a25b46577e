/*
 * Builds the desktop playback settings rows and applies a layout choice. pickLayout saves the
 * picked layout, passes it to BigScreen and moves the shell into or out of fullscreen when the
 * big-screen state changes. PlaybackRows reads each setting as collected state with a fallback
 * initial value, so the rows draw before the stored value arrives. Each control writes back
 * through a coroutine or a ShellState setter, and the row redraws when the flow emits the new
 * value. Downmix and software decoding come from the desktop prefs state rather than the shared
 * settings.
 */
package com.telronix.desktop.ui

import androidx.compose.foundation.clickable
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import com.telronix.desktop.DesktopLayout
import com.telronix.desktop.DesktopSettings
import com.telronix.ui.components.JumpTarget
import com.telronix.ui.i18n.LocalStrings
import com.telronix.ui.icons.TmIcons
import com.telronix.ui.onboarding.SetupStep
import kotlinx.coroutines.launch

// Entering the big-screen layout turns fullscreen on; leaving it turns fullscreen off.
fun pickLayout(state: ShellState, picked: DesktopLayout) {
    // Read before any change, so fullscreen changes only when the big-screen state really flips;
    // picking a layout of the same kind leaves fullscreen as the user set it.
    val wasTv = BigScreen.on
    state.extras.prefs.update { it.copy(layout = picked) }
    BigScreen.override = null
    BigScreen.layout = picked
    val tv = BigScreen.on
    if (tv && !wasTv) {
        state.fullscreen = true
    }
    if (!tv && wasTv) {
        state.fullscreen = false
    }
}

@Composable
fun PlaybackRows(state: ShellState, jumps: Map<SetupStep, JumpTarget>) {
    val s = LocalStrings.current
    val settings = state.settings
    // Settings writes are launched in this scope, which Compose cancels when these rows leave the
    // composition.
    val scope = rememberCoroutineScope()
    val autoplay by settings.autoplayNext.collectAsState(initial = true)
    val detailFirst by settings.detailFirst.collectAsState(initial = true)
    val downloadFirst by settings.downloadBeforePlaying.collectAsState(initial = false)
    val trackPrefs by settings.trackPreferences.collectAsState(initial = com.telronix.player.TrackPreferences())
    val touchPrefs by settings.touchPrefs.collectAsState(initial = com.telronix.player.TouchPrefs())
    val resumeRewind by settings.resumeRewindMs.collectAsState(initial = 3_000L)
    // This is collected without an initial value, which Compose allows only for a StateFlow, so
    // the current prefs are used at once.
    val desktop by state.extras.prefs.state.collectAsState()

    Toggle(
        s.settingsAutoplay,
        if (autoplay == true) s.settingsAutoplayOn else s.settingsAutoplayOff,
        autoplay == true, icon = TmIcons.play,
    ) { scope.launch { settings.setAutoplayNext(it) } }
    Toggle(
        s.settingsDetailFirst,
        if (detailFirst == true) s.settingsDetailFirstClickOn else s.settingsDetailFirstClickOff,
        detailFirst == true, icon = TmIcons.info,
    ) { scope.launch { settings.setDetailFirst(it) } }
    Toggle(
        s.settingsDownloadFirst,
        if (downloadFirst == true) s.settingsDownloadFirstOn else s.settingsDownloadFirstOff,
        downloadFirst == true, icon = TmIcons.download,
    ) { scope.launch { settings.setDownloadBeforePlaying(it) } }

    // Downmix is read from the desktop prefs and changed through ShellState, not through the
    // settings store.
    val downmix = desktop.downmix
    Toggle(
        s.settingsDownmix,
        if (downmix) s.settingsDownmixOn else s.settingsDownmixOff,
        downmix, icon = TmIcons.volumeUp,
    ) { state.setDownmix(it) }

    val evenVolume by settings.evenVolume.collectAsState(initial = true)
    Toggle(
        s.playerEvenVolume,
        if (evenVolume == true) s.settingsEvenVolumeOn else s.settingsEvenVolumeOff,
        evenVolume == true, icon = TmIcons.volumeUp,
    ) { scope.launch { settings.setEvenVolume(it) } }

    AudioLanguageSetting(settings, trackPrefs, scope)

    // The detail text follows the platform default, not the current value.
    val softwareDecoding = desktop.softwareDecoding
    // The switch still shows and sets the stored value; only the text beneath it depends on the
    // platform default.
    Toggle(
        s.settingsSoftwareDecoding,
        if (DesktopSettings.defaultSoftwareDecoding()) s.settingsSoftwareDecodingLinux
        else s.settingsSoftwareDecodingDetail,
        softwareDecoding, icon = TmIcons.frames,
    ) { state.setSoftwareDecoding(it) }

    val choices = com.telronix.player.TouchPrefs.TIMEOUT_CHOICES_MS
    Setting(
        s.settingsHideControls,
        s.settingsHideControlsDetail(com.telronix.player.TouchPrefs.timeoutLabel(touchPrefs.controlsTimeoutMs)),
        icon = TmIcons.visibilityOff,
    ) {
        val v = touchPrefs.controlsTimeoutMs
        // This is recomputed only when v changes. A stored timeout that is not in the list maps to
        // index 1, so minus writes choices[0] and plus writes choices[2], or the last entry if the
        // list is shorter.
        val idx = remember(v) { choices.indexOf(v).takeIf { it >= 0 } ?: 1 }
        val dec = Modifier.clickable(
            role = Role.Button,
            onClick = { scope.launch { settings.setTouchPrefs(touchPrefs.copy(controlsTimeoutMs = choices[maxOf(0, idx - 1)])) } },
        )
        val inc = Modifier.clickable(
            role = Role.Button,
            onClick = { scope.launch { settings.setTouchPrefs(touchPrefs.copy(controlsTimeoutMs = choices[minOf(choices.lastIndex, idx + 1)])) } },
        )
        Button("－", m = dec, small = true)
        P("  ${com.telronix.player.TouchPrefs.timeoutLabel(v)}  ")
        Button("＋", m = inc, small = true)
    }

    Setting(
        s.settingsResumeRewind,
        s.settingsResumeRewindDetail,
        icon = TmIcons.history,
    ) {
        // Click-to-step is off in the big-screen layout.
        P(
            formatRewind(resumeRewind),
            m = if (BigScreen.on) {
                Modifier
            } else {
                Modifier.clickable {
                    // Each click lowers the value by 5,000 ms, with a floor of 0: 12,000 becomes
                    // 7,000, then 2,000, then 0. No click raises it; only Reset does.
                    scope.launch { settings.setResumeRewindMs((resumeRewind - 5_000).coerceAtLeast(0L)) }
                }
            },
            s = 15,
            b = true,
        )
        Button(s.commonReset) {
            // Reset writes 3,000 ms, the same fallback shown while the stored value loads.
            scope.launch { settings.setResumeRewindMs(3_000L) }
        }
    }
}
