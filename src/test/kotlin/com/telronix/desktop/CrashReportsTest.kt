package com.telronix.desktop

import com.telronix.data.CrashRecord
import com.telronix.stubs.sentry.SentryStandIn
import java.io.File
import java.nio.file.Files
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test

/** A kept crash is sent to the Sentry stand-in scrubbed, and the same failure is not sent twice a day. */
class CrashReportsTest {
    @Test
    fun aKeptCrashIsSentScrubbedAndOnlyOnce() {
        val dir = Files.createTempDirectory("crashes").toFile()
        SentryStandIn().use { sentry ->
            System.setProperty("telronix.sentryDsn", sentry.dsn)
            DesktopCrashReports.watch(dir)
            val error = IllegalStateException("can't open /home/alice/Videos/secret.mkv for alice@example.org")
            fun keep() = CrashRecord.of(error, "1.28.3", 12803, 60_000, null).write(File(dir, "pending.json"))

            keep()
            DesktopCrashReports.sendPending()
            val event = sentry.events.single()
            val text = event.toString()
            assertFalse("alice" in text || "secret.mkv" in text, text)
            assertTrue("~/Videos/<file>" in text)
            // The crash is reported under the build it happened in.
            assertEquals("telronix@1.28.3", event.getString("release"))
            assertFalse(File(dir, "pending.json").exists())

            keep()
            DesktopCrashReports.sendPending()
            assertEquals(1, sentry.events.size)
        }
    }
}
