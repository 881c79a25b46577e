package com.telronix.data

import com.telronix.desktop.player.TdStreamBytes
import dev.g000sha256.tdl.dto.Proxy
import dev.g000sha256.tdl.dto.ProxyTypeSocks5
import java.io.File
import kotlin.io.path.createTempDirectory
import kotlin.random.Random
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertNotEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.MethodOrderer
import org.junit.jupiter.api.Order
import org.junit.jupiter.api.TestMethodOrder

/**
 * The Telegram jobs through [Td], against the Telegram stand-in serving a temporary folder. One
 * session runs through the tests in order: QR, refused code, sign-in, browsing, saving, streaming.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation::class)
class TdTest {
    /**
     * JUnit makes a fresh instance for each test, so fixtures the tests share live here.
     */
    companion object {
        private lateinit var served: File
        /**
         * The fixed seed gives the same 1,300,000 bytes every run; the streaming test compares
         * what it reads against them.
         */
        private val film = Random(7).nextBytes(1_300_000)

        @JvmStatic
        @BeforeAll
        fun serve() {
            val root = createTempDirectory("td-test").toFile()
            // Each folder under served becomes a chat, and each file in it a video message.
            served = File(root, "telegram").apply { mkdirs() }
            File(served, "FilmClub").mkdirs()
            File(served, "FilmClub/Heat.1995.1080p.BluRay.mkv").writeBytes(film)
            File(served, "Series").mkdirs()
            File(served, "Series/The.Expanse.S01E01.720p.mkv").writeBytes(ByteArray(1000))
            File(served, "Series/The.Expanse.S01E02.720p.mkv").writeBytes(ByteArray(1000))
            File(served, "Private").mkdirs()
            File(served, "Private/clip.mp4").writeBytes(ByteArray(1000))
            // The marker file makes Private a chat whose clip the later test expects may not be
            // saved.
            File(served, "Private/.protected").createNewFile()
            // The property must be set before Td.start, so the client finds the served folder.
            System.setProperty("telronix.telegram.dir", served.path)
            Td.start(File(root, "tdlib"))
        }

        /** The last login code, read from the stand-in's log the way the user would. */
        private fun loggedCode(): String =
            File(served, "telegram.log").readLines().last { "Login code" in it }.substringAfterLast(": ").trim()

        /**
         * runBlocking plus withTimeout turns any missing auth state or stalled download into a
         * failure after 10 seconds.
         */
        private fun wait(block: suspend () -> Unit) = runBlocking { withTimeout(10_000) { block() } }
    }

    @Test
    @Order(1)
    fun qrGivesALinkAndPhoneTakesOver() = wait {
        // Start is asynchronous, so the test waits for the method choice instead of reading the
        // state at once.
        Td.auth.first { it == AuthState.ChooseMethod }
        Td.chooseSignInMethod(SignInMethod.Qr)
        val qr = Td.auth.first { it is AuthState.Qr } as AuthState.Qr
        assertTrue(qr.link.startsWith("tg://login?token="))
        // "New code" while that link waits: a fresh client, whose method choice (the sign-in screen) asks again.
        Td.refreshQrCode()
        Td.auth.first { it == AuthState.ChooseMethod }
        Td.chooseSignInMethod(SignInMethod.Qr)
        // The refreshed link must differ from the first.
        assertNotEquals(qr.link, (Td.auth.first { it is AuthState.Qr } as AuthState.Qr).link)
        // TDLib refuses a phone number while a QR login waits; Td starts a fresh client for it.
        Td.chooseSignInMethod(SignInMethod.Phone)
        Td.auth.first { it == AuthState.WaitPhone }
    }

    @Test
    @Order(2)
    fun wrongCodeIsRefused() = wait {
        // An empty string from submitPhone means no failure.
        assertEquals("", Td.submitPhone("+44 7700 900123"))
        Td.auth.first { it is AuthState.WaitCode }
        val wrong = if (loggedCode() == "00000") "11111" else "00000"
        // The failure comes back as the humanised text, and the state stays at WaitCode, so the
        // user can try again.
        assertEquals(Failures.humanise("PHONE_CODE_INVALID"), Td.submitCode(wrong))
        assertIs<AuthState.WaitCode>(Td.auth.value)
    }

    @Test
    @Order(3)
    fun signsInFromPhoneToReady() = wait {
        // Start over from the method choice, as the code pane's restart does.
        Td.restartSignIn()
        // Reads auth.value directly, so restartSignIn and chooseSignInMethod must have moved the
        // state before they return.
        assertEquals(AuthState.ChooseMethod, Td.auth.value)
        Td.chooseSignInMethod(SignInMethod.Phone)
        assertEquals(AuthState.WaitPhone, Td.auth.value)
        assertEquals("", Td.submitPhone("+44 7700 900123"))
        val asked = Td.auth.first { it is AuthState.WaitCode } as AuthState.WaitCode
        assertEquals(5, asked.length)
        assertEquals("", Td.submitCode(" ${loggedCode()} ".trim()))
        Td.auth.first { it == AuthState.Ready }
        Td.awaitConnectedSession()
        assertFalse(Td.sessionEnded.value)
    }

    @Test
    @Order(4)
    fun listsChatsAndTheirVideos() = wait {
        // Every served folder comes back as a channel, named after the folder.
        val chats = PageQueries.cache.chats()
        assertEquals(setOf("FilmClub", "Series", "Private"), chats.map { it.title }.toSet())
        assertTrue(chats.all { it.kind == ChatKind.Channel })
        val series = chats.first { it.title == "Series" }
        val page = PageQueries.cache.videos(series.id)
        // The newer episode is listed first, and the title "The Expanse" is taken from the dotted
        // file name.
        assertEquals(listOf("S01E02", "S01E01"), page.items.map { it.code })
        assertEquals("The Expanse", page.items.first().title)
        PageQueries.prefetchChat(chats.first { it.title == "FilmClub" }.id)
        // Prefetching fills the cache, so cached is non-null, and "1080p" in the file name becomes
        // its quality tag.
        assertEquals(listOf("1080p"), PageQueries.cache.cached(chats.first { it.title == "FilmClub" }.id)!!.items.single().qualityTags)
    }

    @Test
    @Order(5)
    fun protectedChatMayNotBeSaved() = wait {
        val chats = PageQueries.cache.chats()
        val clip = PageQueries.cache.videos(chats.first { it.title == "Private" }.id).items.single()
        val film = PageQueries.cache.videos(chats.first { it.title == "FilmClub" }.id).items.single()
        assertFalse(Td.maySave(clip.chatId, clip.messageId))
        assertFalse(clip.canBeSaved)
        assertTrue(Td.maySave(film.chatId, film.messageId))
    }

    @Test
    @Order(6)
    fun streamsAFileThroughTdStreamBytes() = wait {
        val chats = PageQueries.cache.chats()
        val item = PageQueries.cache.videos(chats.first { it.title == "FilmClub" }.id).items.single()
        // Index 0 asks for the message's current file id.
        val fileId = Td.currentFileId(item.chatId, item.messageId, 0)
        val stream = TdStreamBytes(Td.client, fileId)
        stream.start(0)
        assertEquals(film.size.toLong(), stream.size)
        val read = ByteArray(film.size)
        var at = 0L
        // awaitBytesAt says how many bytes are ready at the offset; the read is capped at what is
        // left, and its return value advances the offset.
        while (at < stream.size) {
            val ready = stream.awaitBytesAt(at)
            // The offset fits in an Int because the film is only 1.3 MB.
            at += stream.read(at, read, at.toInt(), minOf(ready, stream.size - at).toInt())
        }
        stream.close()
        assertContentEquals(film, read)
        // The download runs on to the end of the file after the last read.
        while (Td.localFileAvailability(fileId) != LocalFileAvailability.Complete) delay(20)
        assertEquals(LocalFileAvailability.Complete, Td.localFileAvailability(fileId))
        assertContentEquals(film, File(Td.localFilePath(fileId)!!).readBytes())
    }

    @Test
    @Order(7)
    fun aProxyThatDoesNotAnswerKeepsTelegramAwayUntilTurnedOff() = wait {
        // Nothing listens on port 1 here, so TDLib stays at the proxy.
        Td.client.addProxy(Proxy("127.0.0.1", 1, ProxyTypeSocks5("", "")), true, "").orThrow()
        // The retry makes TDLib pick up the enabled proxy.
        Td.retryConnecting()
        assertTrue(Td.proxyOn.value)
        // The connection drops because the proxy never answers.
        Td.connected.first { !it }
        Td.client.disableProxy().orThrow()
        Td.retryConnecting()
        assertFalse(Td.proxyOn.value)
        // Once the proxy is disabled, the session connects again.
        Td.awaitConnectedSession()
    }

    @Test
    @Order(8)
    fun signsInAgainByEmailAfterSigningOut() = wait {
        // Signing out returns auth to the method choice.
        Td.logOut()
        Td.auth.first { it == AuthState.ChooseMethod }
        // With this property set, the phone sign-in goes on to ask for an email address, as the
        // next steps expect.
        System.setProperty("telronix.telegram.emailLogin", "1")
        try {
            Td.chooseSignInMethod(SignInMethod.Phone)
            assertEquals("", Td.submitPhone("+44 7700 900123"))
            Td.auth.first { it == AuthState.WaitEmailAddress }
            assertEquals(Failures.humanise("EMAIL_INVALID"), Td.submitEmailAddress("no address"))
            assertEquals("", Td.submitEmailAddress("viewer@example.org"))
            // The pattern keeps the first letter of "viewer" and masks the rest.
            assertEquals("v***@example.org", (Td.auth.first { it is AuthState.WaitEmailCode } as AuthState.WaitEmailCode).pattern)
            assertEquals("", Td.submitEmailCode(loggedCode()))
            Td.auth.first { it == AuthState.Ready }
        } finally {
            // Cleared in finally, so a failing step cannot leave email login on.
            System.clearProperty("telronix.telegram.emailLogin")
        }
    }
}
