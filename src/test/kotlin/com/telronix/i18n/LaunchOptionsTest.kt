package com.telronix.i18n

import com.telronix.desktop.DesktopLayout
import com.telronix.desktop.ui.LaunchOptions
import kotlin.test.Test
import kotlin.test.assertEquals

class LaunchOptionsTest {
    @Test
    fun tvImpliesFullscreenUnlessTheWindowIsChosen() {
        assertEquals(LaunchOptions(DesktopLayout.Tv, true), LaunchOptions.parse(listOf(" --TV ", "--unknown")))
        // An explicit window choice wins even when it comes before --tv.
        assertEquals(LaunchOptions(DesktopLayout.Tv, false), LaunchOptions.parse(listOf("--windowed", "--tv")))
        // A later layout flag overrides an earlier one; nothing given leaves both to the settings.
        assertEquals(LaunchOptions(DesktopLayout.Desktop, true), LaunchOptions.parse(listOf("--big-screen", "--layout=desktop")))
        assertEquals(LaunchOptions(), LaunchOptions.parse(emptyList()))
    }
}
