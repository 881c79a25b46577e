/*
 * Checks gsettingsScheme, which takes the quoted color-scheme and theme-name values and returns
 * true for dark, false for light, or null.
 */
package com.telronix.desktop.os

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class SystemAppearanceTest {

    @Test
    fun colorSchemeWinsOverTheThemeName() {
        assertEquals(true, SystemAppearance.gsettingsScheme("'prefer-dark'\n", "'Adwaita'"))
        assertEquals(false, SystemAppearance.gsettingsScheme("'prefer-light'", "'Adwaita-dark'"))
    }

    @Test
    fun themeNameDecidesOnlyWhenTheSchemeIsDefault() {
        assertEquals(true, SystemAppearance.gsettingsScheme("'default'", "'Adwaita-dark'"))
        assertEquals(false, SystemAppearance.gsettingsScheme("'default'", "'Adwaita'"))
        // A missing scheme with an empty theme name gives null.
        assertNull(SystemAppearance.gsettingsScheme(null, "''"))
    }
}
