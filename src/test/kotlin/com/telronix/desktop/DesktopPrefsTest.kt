/*
 * Checks that DesktopPrefs writes its fields to the JSON file, hands legacy update fields to a
 * migration callback just once, and that telronix.home moves every derived folder. Each test works
 * in its own temporary folder and removes it in finally.
 */
package com.telronix.desktop

import kotlinx.coroutines.runBlocking
import java.io.File
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals

class DesktopPrefsTest {
    @Test
    fun prefsPersistAndLegacyUpdatePrefsMoveOnce() = runBlocking {
        val dir = Files.createTempDirectory("prefs").toFile()
        try {
            val file = File(dir, "desktop.json")
            // A file with the legacy update fields next to ordinary ones.
            file.writeText("""{"volume":40,"layout":"Tv","updateNotify":false,"updateLastCheck":99,"updateDismissed":"1.2"}""")
            val prefs = DesktopPrefs(file)
            assertEquals(DesktopLayout.Tv, prefs.now.layout)
            prefs.setWheelSeeks(true)
            // One step up from the stored limit must end at 15 GiB, as checked below.
            prefs.update { it.copy(cacheLimitBytes = DesktopSettings.stepCacheLimit(it.cacheLimitBytes, 1)) }

            val moved = mutableListOf<DesktopPrefs.LegacyUpdatePrefs>()
            // The second call, on a reopened file, must find nothing left to move.
            prefs.migrateUpdatePrefs { moved += it }
            DesktopPrefs(file).migrateUpdatePrefs { moved += it }
            // Exactly one legacy record arrives: notify false, last check 99, dismissed 1.2.
            assertEquals(listOf(DesktopPrefs.LegacyUpdatePrefs(false, 99, "1.2")), moved)

            val reopened = DesktopPrefs(file).now
            assertEquals(40, reopened.volume)
            assertEquals(true, reopened.wheelSeeks)
            assertEquals(15L shl 30, reopened.cacheLimitBytes)
        } finally {
            dir.deleteRecursively()
        }
    }

    @Test
    fun homePropertyRelocatesEveryFolder() {
        // Saved so finally can restore the property for the other tests.
        val before = System.getProperty("telronix.home")
        val home = Files.createTempDirectory("home").toFile()
        try {
            System.setProperty("telronix.home", home.path)
            assertEquals(File(home, "data"), DesktopPaths.dataDir)
            assertEquals(File(home, "downloads"), DesktopPaths.layout(null).downloadsDir)
            val picked = File(home, "disk")
            // A picked disk gets a TelroNix folder holding the cache.
            assertEquals(File(picked, "TelroNix/cache"), DesktopPaths.layout(picked).cacheDir)
        } finally {
            if (before == null) System.clearProperty("telronix.home") else System.setProperty("telronix.home", before)
            home.deleteRecursively()
        }
    }
}
