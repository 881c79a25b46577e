/*
 * Checks startFullscreen, which weighs parsed launch options against the saved DesktopSettings to
 * decide whether the window opens fullscreen.
 */
package com.telronix.desktop

import com.telronix.desktop.ui.LaunchOptions
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test

class StartFullscreenTest {
    @Test
    fun theCommandLineWinsThenTheSavedChoiceAndTheTvLayoutImpliesFullscreen() {
        val windowed = DesktopSettings(startFullscreen = false)
        // The saved choice is windowed, yet --tv alone gives fullscreen, so the command line
        // outranks the saved setting.
        assertTrue(startFullscreen(LaunchOptions.parse(listOf("--tv")), windowed))
        // With --windowed beside --tv the result is false, even though the saved choice is
        // fullscreen.
        assertFalse(startFullscreen(LaunchOptions.parse(listOf("--tv", "--windowed")), DesktopSettings(startFullscreen = true)))
        // Nothing on the command line: the saved layout and choice decide.
        assertTrue(startFullscreen(LaunchOptions(), DesktopSettings(layout = DesktopLayout.Tv)))
        assertTrue(startFullscreen(LaunchOptions(), DesktopSettings(startFullscreen = true)))
        // --desktop overrides a saved TV layout and gives windowed.
        assertFalse(startFullscreen(LaunchOptions.parse(listOf("--desktop")), DesktopSettings(layout = DesktopLayout.Tv)))
    }
}
