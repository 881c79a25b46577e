package com.telronix.ui.onboarding

import com.telronix.data.AuthState
import com.telronix.data.DeviceFit
import com.telronix.data.DeviceFitRules
import com.telronix.data.DeviceForm
import com.telronix.data.LightSettings
import com.telronix.desktop.ui.SettingsCategory
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test

/** Which setup steps a device gets, in which order, and what setup suggests for it. */
class SetupStepsTest {
    @Test
    fun desktopStepsInOrder() {
        val small = DeviceFitRules.recommendations(DeviceFit(2, 4096), LightSettings(), onBattery = false, metered = false)
        assertTrue(small.light)
        assertEquals(
            listOf(SetupStep.Device, SetupStep.Performance, SetupStep.Storage, SetupStep.CrashReports),
            Setup.stepsFor(DeviceForm.Desktop, false, small),
        )
        // Online details add the posters step; only a phone is asked about mobile data.
        assertEquals(SetupStep.Posters, Setup.stepsFor(DeviceForm.Desktop, true, small)[2])
        assertTrue(SetupStep.MobileData in Setup.stepsFor(DeviceForm.Phone, false, small))
        // The posters and storage choices live on settings pages; the rest only in setup.
        assertEquals(listOf(SettingsCategory.Library, SettingsCategory.Storage),
            SetupStep.entries.mapNotNull(SettingsCategory::holding))
    }

    @Test
    fun lightEffectsAreSuggestedOnlyWhenNeededAndNotOnAlready() {
        val big = DeviceFit(8, 4096)
        assertFalse(DeviceFitRules.recommendations(big, LightSettings(), false, false).light)
        assertTrue(DeviceFitRules.recommendations(big, LightSettings(), onBattery = true, metered = false).light)
        assertFalse(DeviceFitRules.recommendations(DeviceFit(2, 512), LightSettings(true, true), false, false).light)
    }

    @Test
    fun signInStepsAreThoseOfTheSignInScreen() {
        assertTrue(Setup.isSignInStep(AuthState.ChooseMethod))
        assertTrue(Setup.isSignInStep(AuthState.WaitCode("+1", 5, false)))
        assertFalse(Setup.isSignInStep(AuthState.Ready))
        assertFalse(Setup.isSignInStep(AuthState.Connecting))
    }
}
