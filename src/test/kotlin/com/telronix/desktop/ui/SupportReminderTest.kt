package com.telronix.desktop.ui

import com.telronix.data.SettingsStore
import com.telronix.data.SupportReminder
import com.telronix.data.SupportReminder.NudgeRung
import kotlin.io.path.createTempDirectory
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

/** The support nudges: none in the first week, then coffee and star in turn, three weeks apart, until "never ask". */
class SupportReminderTest {
    private val settings = SettingsStore(createTempDirectory("support").toFile())
    private val day = 24 * 3600_000L
    private suspend fun claim(at: Long) = SupportReminder.claimNudgeRung(settings, 1_700_000_000_000L + at)

    @Test
    fun nudgesWaitThenAlternateAndStopWhenNeverAsked() = runBlocking {
        assertNull(claim(0))
        assertNull(claim(6 * day))
        assertEquals(NudgeRung.Coffee, claim(7 * day))
        assertNull(claim(20 * day))
        assertEquals(NudgeRung.Star, claim(28 * day))
        neverAskSupport(settings)
        assertNull(claim(60 * day))
    }

    /** An ask answered in the app is recorded under its key, and the next nudge waits a full gap from the answer. */
    @Test
    fun aFinishedAskIsRecordedAndPutsOffTheNextNudge() = runBlocking {
        assertNull(claim(0))
        assertEquals(NudgeRung.Coffee, claim(7 * day))
        val shell = launch(start = CoroutineStart.UNDISPATCHED) { SupportReminder.finished.collect(SupportAskCollector(this, settings)) }
        SupportReminder.close("nudge", 1_700_000_000_000L + 20 * day)
        withTimeout(5_000) { settings.supportCounters.first { "nudge" in it.completed } }
        shell.cancel()
        assertNull(claim(28 * day))
        assertEquals(NudgeRung.Star, claim(41 * day))
    }
}
