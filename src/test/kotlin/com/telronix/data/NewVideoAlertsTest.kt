package com.telronix.data

import java.io.File
import kotlin.io.path.createTempDirectory
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlinx.coroutines.runBlocking

/**
 * The background check for new videos, against a favourite chat on the Telegram stand-in: the
 * first look only notes where the chat stands, a video posted after it is announced, and only once.
 */
class NewVideoAlertsTest {
    @Test
    fun aNewVideoInAFavouriteChatIsAnnouncedOnce() = runBlocking {
        val root = createTempDirectory("alerts-test").toFile()
        val served = File(root, "telegram")
        File(served, "Films/Heat.1995.1080p.mkv").apply { parentFile.mkdirs(); writeBytes(ByteArray(100)); setLastModified(1_700_000_000_000L) }
        StandInSession.signIn(served, File(root, "tdlib"), "+44 7700 900126")
        try {
            val client = Td.awaitConnectedSession().client
            val settings = SettingsStore(File(root, "settings"))
            settings.toggleFavorite(PageQueries.cache.chats().first { it.title == "Films" }.id)
            assertNull(NewVideoAlerts.check(client, settings, null))
            File(served, "Films/Ronin.1998.720p.mkv").writeBytes(ByteArray(100))
            val alert = assertNotNull(NewVideoAlerts.check(client, settings, null))
            assertEquals("New videos in Films", alert.title)
            assertNull(NewVideoAlerts.check(client, settings, null))
        } finally {
            StandInSession.signOut()
        }
    }
}
