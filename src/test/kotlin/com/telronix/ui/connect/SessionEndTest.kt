/*
 * Feeds handleSessionEnd a run of auth states and checks two things: the cleanup callback fires
 * exactly once, and handleSessionEnd itself deletes the snapshots folder under the settings
 * directory.
 */
package com.telronix.ui.connect

import com.telronix.data.AuthState
import com.telronix.data.SettingsStore
import java.io.File
import java.nio.file.Files
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Test

/** The session-end cleanup runs once, when a signed-in session is back at sign-in. */
class SessionEndTest {
    @Test
    fun cleanupRunsOnlyAfterASignedInSessionEnds() = runBlocking {
        val settings = SettingsStore(Files.createTempDirectory("end").toFile())
        val snapshots = File(settings.dir, "snapshots").apply { mkdirs() }
        var cleanups = 0
        // Only the ChooseMethod that comes after Ready ends a session. The first ChooseMethod,
        // which no Ready precedes, and the WaitPhone after the second must not trigger the
        // cleanup.
        val seen = listOf(AuthState.ChooseMethod, AuthState.Ready, AuthState.Connecting, AuthState.ChooseMethod, AuthState.WaitPhone)
        seen.forEach { handleSessionEnd(it, settings) { cleanups++ } }
        assertEquals(1, cleanups)
        // The lambda only counts calls, so the folder's removal here comes from handleSessionEnd,
        // not from the callback.
        assertFalse(snapshots.exists())
    }
}
