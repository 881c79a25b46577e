/*
 * Covers the crash reporting rules. CrashReportScrubber masks personal data in text and strips
 * identifying fields from a Sentry event. CrashRecord decides whether two crashes form a start
 * loop and whether a record may still be offered for sending, judged by age, build and the asking
 * window.
 */
package com.telronix.data

import io.sentry.SentryEvent
import io.sentry.protocol.User
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test

class CrashRulesTest {
    @Test
    fun theScrubberReplacesPersonalData() {
        val line = "C:\\Users\\bob\\x for ann@mail.net, +44 7700 900123 in https://t.me/secretchat by @film_fan: Heat.1995.mkv"
        // The home path collapses to "~"; the email, phone number, link, @-handle and file name
        // each become their own placeholder.
        assertEquals("~\\x for <email>, <number> in <link> by <handle>: <file>", CrashReportScrubber.scrubText(line))
        val event = SentryEvent().apply { user = User().apply { id = "7" }; serverName = "bob-laptop" }
        // With quickScan false the event loses both its user and its server name.
        CrashReportScrubber.scrub(event, quickScan = false)
        assertNull(event.user)
        assertNull(event.serverName)
    }

    @Test
    fun twoEarlyCrashesInARowAreAStartLoop() {
        val error = RuntimeException("boom")
        val first = CrashRecord.of(error, "1.28.4", 12804, 2_000, null, atMillis = 0)
        // The second record is built with the first as its predecessor, which is what lets it
        // count as a loop; the first has none.
        val second = CrashRecord.of(error, "1.28.4", 12804, 3_000, first, atMillis = 0)
        assertFalse(first.startupLoop)
        assertTrue(second.startupLoop)
        // Asked about before the window, so not again once it is up; too old or from a newer build, never.
        assertTrue(CrashRecord.worthSending(second, 12804, now = 1_000, afterWindow = false))
        assertFalse(CrashRecord.worthSending(second, 12804, now = 1_000, afterWindow = true))
        // A record taken at time 0 is too old once now passes MAX_AGE_MS.
        assertFalse(CrashRecord.worthSending(first, 12804, now = CrashRecord.MAX_AGE_MS + 1, afterWindow = false))
        // A record from build 12804 is not sent from the older build 12803.
        assertFalse(CrashRecord.worthSending(first, 12803, now = 1_000, afterWindow = false))
    }
}
