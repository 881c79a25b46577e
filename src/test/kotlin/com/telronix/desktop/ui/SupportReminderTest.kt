package com.telronix.desktop.ui

import com.telronix.data.SettingsStore
import com.telronix.data.SupportReminder
import com.telronix.data.SupportReminder.NudgeRung
import kotlin.io.path.createTempDirectory
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlinx.coroutines.runBlocking

/** The support nudges: none in the first week, then coffee and star in turn, three weeks apart, until "never ask". */
class SupportReminderTest {
    @Test
    fun nudgesWaitThenAlternateAndStopWhenNeverAsked() = runBlocking {
        val settings = SettingsStore(createTempDirectory("support").toFile())
        val day = 24 * 3600_000L
        suspend fun claim(at: Long) = SupportReminder.claimNudgeRung(settings, 1_700_000_000_000L + at)
        assertNull(claim(0))
        assertNull(claim(6 * day))
        assertEquals(NudgeRung.Coffee, claim(7 * day))
        assertNull(claim(20 * day))
        assertEquals(NudgeRung.Star, claim(28 * day))
        neverAskSupport(settings)
        assertNull(claim(60 * day))
    }
}
