/*
 * Shows the first-run setup and tour over the whole window. It waits for the light settings to
 * arrive, then builds the device-fit recommendations and the step list from them once. Both go to
 * SetupAndTour, together with a crash-reporting opt-in, and its finish callback ends setup on the
 * shell state.
 */
package com.telronix.desktop.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.telronix.data.DeviceFitRules
import com.telronix.data.DeviceForm
import com.telronix.desktop.DesktopCrashReports
import com.telronix.online.OnlineMetadata
import com.telronix.platform.Background
import com.telronix.ui.onboarding.CrashReporting
import com.telronix.ui.onboarding.Setup
import com.telronix.ui.onboarding.SetupAndTour
import com.telronix.ui.onboarding.rememberDeviceFit
import com.telronix.ui.theme.Tone
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

@Composable
internal fun SetupOverlay(state: ShellState) {
    val finish = { state.finishSetup() }
    Surface(Modifier.fillMaxSize()) {
        val fit = rememberDeviceFit()
        val light by state.settings.lightSettings.collectAsState(initial = null)
        // Copied into a local so the null check below can smart-cast, which a delegated property
        // can't.
        val now = light
        // settings still loading: show a spinner instead of the setup steps
        if (now == null) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = Tone.accent)
            }
            return@Surface
        }
        // remember has no keys, so recommendation and steps come from the first non-null settings,
        // and later changes to the settings don't rebuild them.
        val recommendation = remember { DeviceFitRules.recommendations(fit, now, false, false) }
        val steps = remember { Setup.stepsFor(DeviceForm.Desktop, OnlineMetadata.current != null, recommendation) }
        val settings = state.settings
        // the setup overlay drives the desktop's crash opt-in too
        val crash = remember {
            // Each toggle writes the choice on the IO dispatcher in the background scope, so
            // flipping the switch doesn't block composition.
            CrashReporting(DesktopCrashReports.available) { on ->
                Background.scope.launch(Dispatchers.IO) { DesktopCrashReports.setEnabled(on) }
            }
        }
        SetupAndTour(
            settings,
            steps,
            finish,
            deviceFit = fit,
            recommendation = recommendation,
            crash = crash,
        )
    }
}
