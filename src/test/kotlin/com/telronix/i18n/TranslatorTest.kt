/*
 * Checks that texts in L and LocalStrings follow the language emitted to LanguageCollector. They
 * fall back to the default locale when that language is unknown or empty. The default locale and
 * English are restored after each test.
 */
package com.telronix.i18n

import com.telronix.desktop.LanguageCollector
import com.telronix.ui.i18n.LocalStrings
import com.telronix.ui.i18n.languageRowDetail
import java.util.Locale
import kotlinx.coroutines.runBlocking
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals

class TranslatorTest {
    private val system = Locale.getDefault()

    @AfterTest
    fun restore() {
        Locale.setDefault(system)
        // Goes back to English so later tests start from it.
        Translator.select("en", emptyList())
    }

    @Test
    fun textsFollowTheSavedLanguageThenTheSystemOne() = runBlocking {
        Locale.setDefault(Locale.US)
        LanguageCollector.emit("fr")
        assertEquals("Réglages", L.navSettings)
        assertEquals("Réglages", LocalStrings.current.navSettings)
        assertEquals("Français", languageRowDetail(LocalStrings.current, "fr"))

        // A saved language the interface lacks falls back to the system's, here English.
        LanguageCollector.emit("de")
        assertEquals("Settings", L.navSettings)

        // Following the system: a regional French locale gets French.
        Locale.setDefault(Locale.CANADA_FRENCH)
        // An empty choice follows the default locale, here Canadian French.
        LanguageCollector.emit("")
        assertEquals("Réglages", L.navSettings)
        assertEquals("Automatique · Français", languageRowDetail(L, ""))
    }
}
