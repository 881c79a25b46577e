/*
 * Tests SettingsStore persistence and the desktop.ui helpers that act on it. Most tests write
 * through one store and read back through a new SettingsStore on the same directory, so they check
 * what reached disk. cleanUp locks AppLockSession and deletes the directory after every test, so a
 * session unlocked in the kids-lock test does not carry over to the next test.
 */
package com.telronix.data

import androidx.compose.runtime.mutableStateOf
import com.telronix.desktop.ui.applyTouchChoice
import com.telronix.desktop.ui.clearFavourites
import com.telronix.desktop.ui.resetSubtitleStyle
import com.telronix.desktop.ui.setDefaultSizeLimits
import com.telronix.desktop.ui.setNoticeOn
import com.telronix.desktop.ui.setTypeface
import com.telronix.desktop.ui.setUiScale
import com.telronix.desktop.ui.stepMinSizeUp
import com.telronix.desktop.ui.toggleKidsChat
import com.telronix.i18n.Messages
import com.telronix.player.SubtitleStyle
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import java.io.File
import java.nio.file.Files
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

class SettingsStoreTest {
    /**
     * kotlin.test on JUnit creates a new instance for each test, so each test gets its own
     * directory.
     */
    private val dir: File = Files.createTempDirectory("settings").toFile()

    @AfterTest
    fun cleanUp() {
        // AppLockSession is shared state, so it is locked again here after the kids-lock test
        // unlocks it.
        AppLockSession.lock()
        dir.deleteRecursively()
    }

    @Test
    fun appearanceChoicesSurviveAReopen() = runBlocking {
        val settings = SettingsStore(dir)
        setTypeface(settings, AppTypeface.Readable)
        setUiScale(settings, UiScale.Large)
        // 0xFF112233 is a Long literal in Kotlin, so toInt turns it into the signed ARGB Int the
        // store keeps.
        settings.setCustomAccent(0xFF112233.toInt())

        val reopened = SettingsStore(dir)
        assertEquals(AppTypeface.Readable, reopened.typeface.value)
        assertEquals(UiScale.Large, reopened.uiScale.value)
        assertEquals(0xFF112233.toInt(), reopened.customAccent.value)
    }

    @Test
    fun resetAppearanceHandsBackWhatItUndoes() = runBlocking {
        val settings = SettingsStore(dir)
        settings.setThemeChoice(ThemeChoice.Light)
        settings.setCustomAccent(0x7F00FF00)
        // resetAppearance hands back what it replaced. restoreAppearance puts it back, and the
        // reopened store shows that the restore was saved.
        val taken = settings.resetAppearance()
        assertEquals(ThemeChoice.default, settings.themeChoice.value)
        assertNull(settings.customAccent.value)
        settings.restoreAppearance(taken)
        assertEquals(ThemeChoice.Light, SettingsStore(dir).themeChoice.value)
        assertEquals(0x7F00FF00, SettingsStore(dir).customAccent.value)
    }

    @Test
    fun aPresetAccentReplacesTheCustomColour() = runBlocking {
        val settings = SettingsStore(dir)
        settings.setCustomAccent(0x12345678)
        // Picking a preset accent clears the custom colour.
        settings.setAccent(Accent.Green)
        assertNull(settings.customAccent.value)
        assertEquals(Accent.Green, settings.accent.value)
    }

    @Test
    fun touchChoiceChangesOnlyTheEdgeAndSubtitleStyleResets() = runBlocking {
        val settings = SettingsStore(dir)
        // The timeout is set first so the test can show that applyTouchChoice changes only edgePct
        // and leaves the 10 s timeout.
        settings.updateTouchPrefs { it.copy(controlsTimeoutMs = 10_000L) }
        applyTouchChoice(settings, 0.4f)
        settings.setSubtitleStyle(SubtitleStyle(scale = 1.5f, bold = true))
        resetSubtitleStyle(settings)

        val reopened = SettingsStore(dir)
        assertEquals(0.4f, reopened.touchPrefs.value.edgePct)
        assertEquals(10_000L, reopened.touchPrefs.value.controlsTimeoutMs)
        assertEquals(SubtitleStyle(), reopened.subtitleStyle.value)
    }

    @Test
    fun sizeStepsStopAtTheOtherLimitAndResetToDefaults() = runBlocking {
        val settings = SettingsStore(dir)
        settings.setMinSizeBytes(3L shl 30)
        settings.setMaxSizeBytes(4L shl 30)
        // The step gets state holders seeded from the current limits. From 3 GiB with a 4 GiB
        // maximum, the minimum is clamped to 4 GiB, and a second step leaves it there.
        stepMinSizeUp(settings, mutableStateOf(settings.minSizeBytes.value), mutableStateOf(settings.maxSizeBytes.value))
        assertEquals(4L shl 30, settings.minSizeBytes.value)
        stepMinSizeUp(settings, mutableStateOf(settings.minSizeBytes.value), mutableStateOf(settings.maxSizeBytes.value))
        assertEquals(4L shl 30, settings.minSizeBytes.value, "the minimum never passes the maximum")
        setDefaultSizeLimits(settings)
        // setDefaultSizeLimits must persist, so the defaults are read from a new store.
        assertTrue(SizeFilter.isDefault(SettingsStore(dir).minSizeBytes.value, SettingsStore(dir).maxSizeBytes.value))
    }

    @Test
    fun sizeNotchesAndLabels() {
        // 10 GiB lies between notches, so it steps up to 12 GiB; stepping down from 0 stays at 0.
        assertEquals(12L shl 30, SizeFilter.step(10L shl 30, 1), "between notches steps to the next one up")
        assertEquals(0L, SizeFilter.step(0L, -1), "the bottom holds")
        assertEquals("400 MB – 8 GB", SizeFilter.describe(SizeFilter.DEFAULT_MIN, SizeFilter.DEFAULT_MAX))
        // 3 shl 29 is 1.5 GiB.
        assertEquals("1.5 GB", SizeFilter.label(3L shl 29))
    }

    @Test
    fun recentSearchesKeepTheNewestDistinctOnesWhileRemembered() = runBlocking {
        val settings = SettingsStore(dir)
        // Duplicates are compared without case: "Dune" replaces "dune" and moves to the front. The
        // blank query is ignored.
        for (q in listOf("dune", "alien", "Dune", "  ")) settings.addRecentSearch(q)
        assertEquals(listOf("Dune", "alien"), settings.recentSearches.value)
        repeat(20) { settings.addRecentSearch("q$it") }
        // After twenty more searches the list is capped at 12.
        assertEquals(12, settings.recentSearches.value.size)
        settings.setRememberSearches(false)
        settings.addRecentSearch("x")
        // Turning remembering off leaves the saved list empty and ignores new searches.
        assertEquals(emptyList(), SettingsStore(dir).recentSearches.value)
    }

    @Test
    fun noticesSeedOnceAndKeepTheUsersSwitch() = runBlocking {
        val settings = SettingsStore(dir)
        assertFalse(settings.noticeOnNow(Notice.NewVideos), "off by default")
        // After the first seeding with {Support}, Support reads off and Downloads reads on. The
        // second, empty seeding changes nothing, and the user's NewVideos switch survives.
        settings.seedNoticesOnce(setOf(Notice.Support))
        setNoticeOn(settings, Notice.NewVideos, true)
        settings.seedNoticesOnce(emptySet())
        val reopened = SettingsStore(dir)
        assertTrue(reopened.noticeOn(Notice.NewVideos).first())
        assertFalse(reopened.noticeOnNow(Notice.Support), "seeded off, and a second seeding changes nothing")
        assertTrue(reopened.noticeOnNow(Notice.Downloads))
    }

    @Test
    fun homeRowsAllOff() = runBlocking {
        val settings = SettingsStore(dir)
        settings.setHomeCarousel(false)
        settings.setHomeContinue(false)
        settings.setHomeRecent(false)
        // Three rows off is not enough; allOff holds only once the starred rows are off too.
        assertFalse(settings.homeLayout.value.allOff)
        settings.setHomeStarredRows(false)
        assertTrue(SettingsStore(dir).homeLayout.value.allOff)
    }

    @Test
    fun pinIsCheckedAndRemovingItUnlocksEverything() = runBlocking {
        val settings = SettingsStore(dir)
        settings.setPin("2468")
        settings.setLockOnOpen(true)
        settings.setKidsLock(true)
        val reopened = SettingsStore(dir)
        assertTrue(reopened.appLock.value.pinSet && reopened.appLock.value.onOpen)
        assertTrue(reopened.checkPin("2468"))
        assertFalse(reopened.checkPin("1357"))
        // The settings file never holds the PIN digits, only a hash.
        assertFalse(File(dir, "settings.json").readText().contains("2468"), "only a hash is stored")
        // Removing the PIN resets the whole AppLockSettings, including the open lock and the kids
        // lock.
        reopened.removePin()
        assertEquals(AppLockSettings(), reopened.appLock.value)
    }

    @Test
    fun kidsLockGatesChatsAndFavourites() = runBlocking {
        val settings = SettingsStore(dir)
        val cartoons = ChatSummary(7L, "Cartoons", ChatKind.Channel)
        // Ticking the unticked chat puts it in the kids set, but the gate stays null until the
        // kids lock is on.
        toggleKidsChat(settings, ticked = false, chosen = emptySet(), chat = cartoons)
        assertNull(ChatGate.browsing.value, "no gate while the kids lock is off")
        settings.setKidsLock(true)
        assertEquals(setOf(7L), ChatGate.awaitBrowsing())
        assertEquals(setOf(7L), SettingsStore(dir).appLock.value.kidsChats)

        settings.saveFavorites(setOf(7L, 9L))
        // With the gate on, favourites {7, 9} show only 7.
        assertEquals(setOf(7L), KidsLock.favourites(settings.favorites.value, ChatGate.browsing.value))
        var said = ""
        // Clearing removes only the shown favourite, 7. Chat 9 stays, and the message uses the
        // singular form.
        clearFavourites(settings, setOf(7L), { said = it }, Messages(), mutableStateOf(setOf(7L)))
        assertEquals(setOf(9L), settings.favorites.value, "only the favourites the gate shows are cleared")
        assertEquals("Cleared 1 favourite", said)

        // Unlocking with the PIN lifts the browsing gate but keeps the allowed set.
        AppLockSession.unlock()
        assertNull(ChatGate.browsing.value, "the PIN lifts the gate for this session")
        assertEquals(setOf(7L), ChatGate.allowed.value)
    }

    @Test
    fun crashLimitsLetEachFailureOutOncePerDay() {
        var now = 1_000_000L
        val file = File(dir, "limits.json")
        fun event(type: String) = io.sentry.SentryEvent().apply {
            exceptions = listOf(io.sentry.protocol.SentryException().apply { this.type = type })
        }
        // The clock is a lambda over now, so the test can move a day forward without waiting.
        val limits = CrashLimits(file) { now }
        assertTrue(limits.admit(event("A")))
        // A new CrashLimits on the same file still refuses "A", so the seen failures persist in
        // limits.json.
        assertFalse(CrashLimits(file) { now }.admit(event("A")), "the same failure again, after a restart")
        repeat(4) { assertTrue(limits.admit(event("B$it"))) }
        // "A" and B0 to B3 make five admitted in a day, so "C", the sixth, is refused. A day later
        // "A" is admitted again.
        assertFalse(limits.admit(event("C")), "the sixth in a day")
        now += 24 * 3600_000L
        assertTrue(limits.admit(event("A")))
    }

    @Test
    fun supportNudgesWaitAWeekThenSpaceOutAndStop() = runBlocking {
        val settings = SettingsStore(dir)
        val day = 24 * 3600_000L
        // Starting at 20 000 days keeps the times well clear of zero.
        val start = 20_000 * day
        assertNull(SupportReminder.claimNudgeRung(settings, start), "the first run starts the clock")
        assertNull(SupportReminder.claimNudgeRung(settings, start + 6 * day))
        // The first nudge comes at day 7, after six quiet days; day 8 is too soon, and the next
        // rung, Star, comes at day 28.
        assertEquals(SupportReminder.NudgeRung.Coffee, SupportReminder.claimNudgeRung(settings, start + 7 * day))
        assertNull(SupportReminder.claimNudgeRung(settings, start + 8 * day), "too soon after the last one")
        assertEquals(SupportReminder.NudgeRung.Star, SupportReminder.claimNudgeRung(settings, start + 28 * day))
        // Marking the user a supporter finishes the counters on disk, and no later nudge is
        // returned.
        settings.markSupporter()
        assertTrue(SettingsStore(dir).supportCounters.value.finished)
        assertNull(SupportReminder.claimNudgeRung(settings, start + 100 * day))
    }
}
