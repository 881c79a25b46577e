package com.telronix.data

import java.io.File
import kotlin.io.path.createTempDirectory
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.runBlocking
import org.json.JSONArray

/**
 * Sync progress through the account's Saved Messages on the Telegram stand-in: two devices'
 * positions meet in one message, the newer save of a video wins, and later syncs edit that message.
 */
class ResumeSyncTest {
    @Test
    fun positionsMeetInOneSavedMessage() = runBlocking {
        val root = createTempDirectory("resume-sync-test").toFile()
        val served = File(root, "telegram").apply { mkdirs() }
        StandInSession.signIn(served, File(root, "tdlib"), "+44 7700 900127")
        try {
            val laptop = SettingsStore(File(root, "laptop")).apply { setResumeSync(true) }
            val desk = SettingsStore(File(root, "desk")).apply { setResumeSync(true) }
            // On the laptop, Heat sits at 8 s, updated at 2 000. The desk's copy sits at 3 s,
            // updated at 1 000, so it should lose.
            val heat = ResumeRecord(1, 2, 3, "Heat", durationMs = 60_000, positionMs = 8_000, updatedAt = 2_000)
            laptop.saveProgress(heat)
            desk.saveProgress(heat.copy(positionMs = 3_000, updatedAt = 1_000))
            desk.saveProgress(ResumeRecord(1, 5, 6, "Ronin", durationMs = 60_000, positionMs = 4_000, updatedAt = 3_000))
            ResumeSync.syncNow(laptop)
            ResumeSync.syncNow(desk)
            // The third sync lets the laptop pick up Ronin, which only the desk had.
            ResumeSync.syncNow(laptop)
            for (device in listOf(laptop, desk)) {
                // Both devices end with the same list, newest update first: Ronin (3 000) before
                // Heat (2 000). Heat keeps the newer 8 s position.
                assertEquals(listOf("Ronin" to 4_000L, "Heat" to 8_000L), device.continueWatching.value.map { it.title to it.positionMs })
            }
            // Three syncs leave one message, so later syncs edit it rather than post again.
            assertEquals(1, JSONArray(File(served, "saved-messages.json").readText()).length())
        } finally {
            // Signing out in finally keeps a failed assertion from leaving the session open.
            StandInSession.signOut()
        }
    }
}
