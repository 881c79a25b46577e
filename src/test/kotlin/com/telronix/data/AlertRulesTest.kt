/*
 * Checks StorageAlerts.check against a fresh SettingsStore. Plenty of free space gives no alert,
 * low space alerts at most once a day, and switching the LowStorage notice off silences it.
 */
package com.telronix.data

import java.nio.file.Files
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Test

class AlertRulesTest {
    @Test
    fun lowSpaceIsWarnedAtMostOnceADay() = runBlocking {
        val settings = SettingsStore(Files.createTempDirectory("alerts").toFile())
        val full = DiskInfo(freeBytes = 1L shl 30, totalBytes = 500L shl 30)
        val day = 24 * 3600_000L
        // 100 GiB free of 500 is not low, so there is no alert even at time 0.
        assertNull(StorageAlerts.check(settings, DiskInfo(100L shl 30, 500L shl 30), 0))
        assertNotNull(StorageAlerts.check(settings, full, 1_000))
        // With 1 GiB free, one millisecond short of a day after the first alert stays quiet;
        // exactly a day later it fires again.
        assertNull(StorageAlerts.check(settings, full, 1_000 + day - 1))
        assertNotNull(StorageAlerts.check(settings, full, 1_000 + day))
        settings.setNoticeOn(Notice.LowStorage, false)
        // Once the notice is off, nothing is returned even three days on.
        assertNull(StorageAlerts.check(settings, full, 1_000 + 3 * day))
    }
}
