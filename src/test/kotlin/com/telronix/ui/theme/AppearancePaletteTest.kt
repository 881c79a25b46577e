package com.telronix.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarDefaults
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.graphics.Color
import com.telronix.data.Accent
import com.telronix.data.AppTypeface
import com.telronix.data.ThemeChoice
import com.telronix.desktop.ui.OnEventThread
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotEquals
import kotlin.test.assertTrue
import org.junit.jupiter.api.extension.ExtendWith

@ExtendWith(OnEventThread::class)
class AppearancePaletteTest {
    /** System follows the desktop; a custom accent wins over the preset. */
    @Test
    fun systemFollowsDesktopAndCustomAccentWins() {
        val light = appearancePalette(ThemeChoice.System, systemDark = false, pureBlack = false, Accent.Teal, 0xFFFF0000.toInt(), false)
        assertFalse(light.dark)
        assertEquals(Color(0xFFFF0000), light.accent)
        val dark = appearancePalette(ThemeChoice.System, systemDark = true, pureBlack = false, Accent.Teal, null, false)
        assertTrue(dark.dark)
        assertEquals(Color(Accent.Teal.argb), dark.accent)
    }

    /** Pure black reaches only themes that offer it; Light keeps its own ground. */
    @Test
    fun pureBlackOnlyWhereOffered() {
        assertEquals(Color.Black, appearancePalette(ThemeChoice.Dark, false, true, Accent.Blue, null, false).background)
        assertNotEquals(Color.Black, appearancePalette(ThemeChoice.Light, true, true, Accent.Blue, null, false).background)
    }

    /** Words on the accent stay readable: dark on a light accent, white on a deep one. */
    @Test
    fun textOnAccentKeepsContrast() {
        assertEquals(Color.White, Palette.of(true, Color(0xFF1F3A93)).onAccent)
        assertNotEquals(Color.White, Palette.of(true, Color(0xFFF0E060)).onAccent)
    }

    /** On dark, toasts take the raised surface and the theme's text, not Material's pale default. */
    @Test
    fun darkToastsUseTheThemesSurfaceAndText() {
        val dark = appearancePalette(ThemeChoice.Dark, false, false, Accent.Blue, null, false)
        var ground = Color.Unspecified
        var words = Color.Unspecified
        val scene = ImageComposeScene(10, 10) {
            TelronixTheme(dark, AppTypeface.Default) { ground = SnackbarDefaults.color; words = MaterialTheme.colorScheme.inverseOnSurface }
        }
        try { scene.render() } finally { scene.close() }
        assertEquals(dark.surfaceHigh, ground)
        assertEquals(dark.text, words)
    }
}
