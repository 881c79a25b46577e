/*
 * Drives the app lock through the functions the settings pages call. It covers setting, checking
 * and removing a PIN with its toasts, and the kids flow that opens the chat picker and builds the
 * browsing gate from ticked chats. It also checks the search palette filtered by that gate, and
 * the PIN pad rejecting wrong or mismatched entries. Each test makes its own store in a fresh
 * temporary folder.
 */
package com.telronix.desktop.ui

import com.telronix.data.AppLockSession
import com.telronix.data.ChatGate
import com.telronix.data.ChatKind
import com.telronix.data.ChatSummary
import com.telronix.data.KidsLock
import com.telronix.data.MediaItem
import com.telronix.data.SettingsStore
import com.telronix.i18n.L
import com.telronix.ui.browse.GlobalSearchViewModel
import com.telronix.ui.lock.PinEntry
import com.telronix.ui.lock.PinPurpose
import java.nio.file.Files
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.Test

/** The app lock's PIN flows and the kids gate, through the settings pages' own steps. */
class AppLockTest {
    /**
     * Each call makes a new temporary folder, so no test sees another's PIN or settings.
     */
    private fun store() = SettingsStore(Files.createTempDirectory("lock").toFile())

    @Test
    fun pinIsSetCheckedAndRemoved() = runBlocking {
        val settings = store()
        val toasts = mutableListOf<String>()
        // This is the Set flow with an empty picker callback; toasts are collected to check their
        // order at the end.
        setPinAndFinish(settings, "2580", DesktopPinFlow.Set, settings.appLock.value, {}, { toasts += it }, L)
        assertTrue(settings.appLock.value.pinSet)
        assertTrue(settings.checkPin("2580"))
        assertFalse(settings.checkPin("0000"))
        settings.setLockOnOpen(true)
        // A fresh store over the same folder keeps the PIN and the lock.
        val again = SettingsStore(settings.dir)
        assertTrue(again.checkPin("2580") && again.appLock.value.onOpen)
        removePinAndNotify(again, { toasts += it }, L)
        assertFalse(again.appLock.value.pinSet || again.appLock.value.onOpen)
        // There are exactly two toasts, set then removed, so the flow showed no other message.
        assertEquals(listOf(L.lockPinSetToast, L.lockPinRemovedToast), toasts)
    }

    @Test
    fun kidsFlowOpensThePickerAndTheGateFollowsTheTicks() = runBlocking {
        val settings = store()
        var picker = 0
        // The kids variant calls the picker callback once and turns the kids lock on.
        setPinAndFinish(settings, "1234", DesktopPinFlow.SetForKids, settings.appLock.value, { picker++ }, {}, L)
        assertEquals(1, picker)
        assertTrue(settings.appLock.value.kids)
        val cartoons = ChatSummary(7, "Cartoons", ChatKind.Channel)
        // The second argument reads as the chat's tick before the toggle: false adds chat 7, and
        // the later true takes it out again. The gate then holds only ticked chats, so favourites
        // 7 and 8 narrow to 7.
        toggleKidsChat(settings, false, settings.appLock.value.kidsChats, cartoons)
        assertEquals(setOf(7L), ChatGate.browsing.value)
        assertEquals(setOf(7L), KidsLock.favourites(setOf(7L, 8L), ChatGate.browsing.value))
        // The PIN entered this session lifts the gate; the next launch starts locked again.
        AppLockSession.unlock()
        assertNull(ChatGate.browsing.value)
        // Locked again, the gate is back, and once chat 7 is unticked it lets no chat through.
        AppLockSession.lock()
        toggleKidsChat(settings, true, settings.appLock.value.kidsChats, cartoons)
        assertEquals(emptySet(), ChatGate.browsing.value)
    }

    @Test
    fun kidsLockKeepsOtherChatsOutOfTheSearchPalette() = runBlocking {
        val settings = store()
        setPinAndFinish(settings, "1234", DesktopPinFlow.SetForKids, settings.appLock.value, {}, {}, L)
        toggleKidsChat(settings, false, settings.appLock.value.kidsChats, ChatSummary(7, "Kids", ChatKind.Channel))
        val search = GlobalSearchViewModel { emptyList() }
        // Both films match "film", but only chat 7 is ticked, so only its film is shown.
        search.setAlsoKnown(listOf(MediaItem(7, 1, 1, "Film for kids"), MediaItem(8, 2, 2, "Film night")))
        search.submit("film")
        assertEquals(listOf(7L), search.state.value.shown.map { it.lead.chatId })
        // The lock turned off and on while the search lives: the shown results follow, the query untouched.
        settings.setKidsLock(false)
        // The search follows the lock setting asynchronously, so each change is awaited under a
        // timeout.
        withTimeout(5_000) { search.state.first { it.shown.size == 2 } }
        settings.setKidsLock(true)
        withTimeout(5_000) { search.state.first { it.shown.map { r -> r.lead.chatId } == listOf(7L) } }
        settings.setKidsLock(false)
    }

    @Test
    fun padRejectsAWrongPinAndANewPinTypedDifferently() = runBlocking {
        val settings = store().also { it.setPin("1111") }
        // The check pad asks the store's checkPin once four digits are in, so 1112 is refused with
        // the wrong-PIN message.
        val check = PinEntry(PinPurpose.Check, settings::checkPin)
        "1112".forEach { check.type(it) }
        assertEquals(L.lockWrongPin, check.error)
        "1111".forEach { check.type(it) }
        assertEquals("1111", check.done)
        // The set pad takes the PIN twice: 1234 then 1235 differ, while 4321 twice is accepted as
        // the new PIN.
        val choose = PinEntry(PinPurpose.Set) { false }
        "12341235".forEach { choose.type(it) }
        assertEquals(L.lockPinsDiffer, choose.error)
        "43214321".forEach { choose.type(it) }
        assertEquals("4321", choose.done)
    }
}
