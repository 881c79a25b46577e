package com.telronix.desktop.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Text
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.InternalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.focusRestorer
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.InputMode
import androidx.compose.ui.input.InputModeManager
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.platform.LocalInputModeManager
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.telronix.data.ChatKind
import com.telronix.data.ChatSummary
import com.telronix.data.DownloadRequest
import com.telronix.data.MediaItem
import com.telronix.data.OfflineDownloads
import com.telronix.data.ResumeRecord
import com.telronix.data.SeriesShelf
import com.telronix.data.SettingsStore
import com.telronix.data.ShelfEntry
import com.telronix.data.UiScale
import com.telronix.data.WatchedRecord
import com.telronix.data.WatchedStore
import com.telronix.desktop.DesktopLayout
import com.telronix.ui.browse.AddChatsRequest
import com.telronix.ui.browse.GlobalSearchViewModel
import com.telronix.ui.nav.BackHandler
import com.telronix.ui.nav.LocalBackStack
import com.telronix.ui.theme.FocusVisibility
import java.nio.file.Files
import java.util.concurrent.ConcurrentLinkedQueue
import kotlin.coroutines.CoroutineContext
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.extension.ExtendWith

@ExtendWith(OnEventThread::class)
class ShellStateTest {
    private val dir = Files.createTempDirectory("shell").toFile()
    private val noDownloads = object : OfflineDownloads.Runner {
        override fun enqueue(request: DownloadRequest) = Unit
        override fun cancel(fileId: Int) = Unit
    }
    private val state = ShellState(SettingsStore(dir), WatchedStore(dir), noDownloads)
    private val chat = ChatSummary(1L, "Films", ChatKind.Group)

    // Compose's own key events, as the window hands them over.
    @OptIn(InternalComposeUiApi::class)
    private fun key(key: Key, ctrl: Boolean = false, shift: Boolean = false) =
        KeyEvent(key, KeyEventType.KeyDown, isCtrlPressed = ctrl, isShiftPressed = shift)

    @OptIn(InternalComposeUiApi::class)
    @Test
    fun aContinueCardTakesTheFocus() {
        // Home's first row: Tab (or a remote's arrow) stops on its card as on any other.
        val record = ResumeRecord(1L, 2L, 3, "Clip", "Films", durationMs = 60_000, positionMs = 5_000)
        val scene = ImageComposeScene(400, 400) { ContinueCell(state, record, emptyMap(), emptyMap()) {} }
        fun focused(node: SemanticsNode): Boolean =
            node.config.getOrNull(SemanticsProperties.Focused) == true || node.children.any(::focused)
        try {
            scene.render()
            scene.sendKeyEvent(key(Key.Tab))
            scene.render()
            assertTrue(scene.semanticsOwners.any { focused(it.unmergedRootSemanticsNode) })
        } finally {
            scene.close()
        }
    }

    @Test
    fun escapeClosesTheChatThenThePage() {
        // The back handlers Browse registers: the open chat first, then the page.
        val scene = ImageComposeScene(100, 100) {
            CompositionLocalProvider(LocalBackStack provides state.backStack) {
                BackHandler(enabled = state.openChat == null && state.destination != Destination.Home) { state.backFromPage() }
                BackHandler(enabled = state.openChat != null) { state.closeChat() }
            }
        }
        try {
            state.go(Destination.Chats)
            state.openChat(chat)
            scene.render()
            assertTrue(state.onKey(key(Key.Escape)))
            scene.render()
            assertNull(state.openChat)
            assertEquals(Destination.Chats, state.destination)
            assertEquals(1L, state.takeChatToRefocus())
            assertTrue(state.onKey(key(Key.Escape)))
            scene.render()
            assertEquals(Destination.Home, state.destination)
            // Nothing left to go back from: the key is not used.
            assertFalse(state.onKey(key(Key.Escape)))
        } finally {
            scene.close()
        }
    }

    private var frame = 0L

    /**
     * A scene's effects, when it is built with [betweenFrames]: they wait here and run on this
     * thread before each frame, as the app's run on the window's, never on the thread that resumed
     * them (the default, unconfined, ran them there, beside the frames).
     */
    private val effects = ConcurrentLinkedQueue<Runnable>()
    private val betweenFrames = object : CoroutineDispatcher() {
        override fun dispatch(context: CoroutineContext, block: Runnable) { effects.add(block) }
    }

    private fun ImageComposeScene.frame() {
        while (true) (effects.poll() ?: break).run()
        render(++frame * 20_000_000L)
    }

    /** Draws this scene until [text] is in the focused control; false if it isn't within 60 frames. */
    private fun ImageComposeScene.focuses(text: String): Boolean {
        fun texts(node: SemanticsNode): List<String> =
            node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + node.children.flatMap(::texts)
        fun focused(node: SemanticsNode): List<String> =
            if (node.config.getOrNull(SemanticsProperties.Focused) == true) texts(node) else node.children.flatMap(::focused)
        return (1..60).any {
            frame()
            text in semanticsOwners.flatMap { focused(it.unmergedRootSemanticsNode) }
        }
    }

    private fun ImageComposeScene.settle() = repeat(60) { frame() }

    /** A click of the focused control: the key's press and release. */
    @OptIn(InternalComposeUiApi::class)
    private fun ImageComposeScene.click() {
        sendKeyEvent(key(Key.Enter))
        sendKeyEvent(KeyEvent(Key.Enter, KeyEventType.KeyUp))
    }

    @OptIn(InternalComposeUiApi::class)
    @Test
    fun arrowsMoveTheFocusInsideAModalPageOnTv() {
        BigScreen.override = DesktopLayout.Tv
        val scene = ImageComposeScene(1280, 800) {
            ModalPageHost(state) { Column { listOf("Appearance", "Playback").forEach { Text(it, Modifier.focusable()) } } }
        }
        try {
            state.go(Destination.Settings)
            assertTrue(scene.focuses("Appearance"))
            scene.sendKeyEvent(key(Key.DirectionDown))
            assertTrue(scene.focuses("Playback"))
        } finally {
            BigScreen.override = null
            scene.close()
        }
    }

    /**
     * On TV a dialog opens on its first choice and arrows reach the rest, its buttons too from a
     * field; in a video's details they go along the actions, and the focus stays within them as the
     * player closes over them.
     */
    @OptIn(InternalComposeUiApi::class)
    @Test
    fun aRemoteReachesADialogsChoicesAndTheDetailPaneActionsOnTv() {
        BigScreen.override = DesktopLayout.Tv
        var open by mutableStateOf("language")
        val scene = ImageComposeScene(1280, 800) {
            CompositionLocalProvider(LocalBackStack provides state.backStack) {
                when (open) {
                    "language" -> LanguagePopup(state.settings) { open = "" }
                    "rename" -> RenameDialog("Heat", {}) {}
                    else -> Box { DetailPaneHost(state) }
                }
            }
        }
        try {
            assertTrue(scene.focuses("Automatic"))
            scene.sendKeyEvent(key(Key.DirectionDown))
            assertTrue(scene.focuses("English"))
            scene.click()
            scene.settle()
            assertEquals("en", state.settings.language.value)

            open = "rename"
            scene.settle()
            scene.sendKeyEvent(key(Key.DirectionDown))
            assertTrue(listOf("Use original title", "Cancel", "Save").any { scene.focuses(it) })

            open = ""
            val heat = MediaItem(5L, 7L, 9, "Heat")
            state.openDetail(DetailRequest(heat, "Films"))
            assertTrue(scene.focuses("Play"))
            // The pane slides in and puts the focus on Play over its first frames; the remote comes after.
            scene.settle()
            scene.sendKeyEvent(key(Key.DirectionDown))
            assertTrue(scene.focuses("Download"))

            // Played a while: the player closes over the pane on Resume, the row that Play was.
            scene.sendKeyEvent(key(Key.DirectionUp))
            scene.click()
            runBlocking { state.settings.saveProgress(ResumeRecord(5L, 7L, 9, "Heat", "Films", durationMs = 60_000, positionMs = 5_000)) }
            scene.settle()
            state.closePlayer()
            assertTrue(scene.focuses("Resume from 0:05"))
            // Started over and played to its end: Start over leaves as the player closes, and the focus goes to Play.
            scene.sendKeyEvent(key(Key.DirectionDown))
            assertTrue(scene.focuses("Start over"))
            scene.click()
            scene.settle()
            state.closePlayer()
            scene.settle()
            runBlocking { state.watched.mark(WatchedRecord.of(heat, "Films")) }
            assertTrue(scene.focuses("Play"))
        } finally {
            BigScreen.override = null
            scene.close()
        }
    }

    /**
     * On TV, Mark as watched on a Continue card's details keeps the focus on that action as Resume and
     * Start over turn into Play; the card leaves its row, so closing the details puts the focus in the page.
     */
    @OptIn(InternalComposeUiApi::class)
    @Test
    fun aContinueCardMarkedWatchedFromItsDetailsLeavesTheFocusWithinReachOnTv() {
        BigScreen.override = DesktopLayout.Tv
        state.detailFirst = true
        val record = ResumeRecord(1L, 2L, 3, "Clip", "Films", durationMs = 60_000, positionMs = 5_000)
        runBlocking { state.settings.saveProgress(record) }
        var inRow by mutableStateOf(true)
        val scene = ImageComposeScene(1280, 800) {
            CompositionLocalProvider(LocalBackStack provides state.backStack) {
                Column(Modifier.focusRequester(state.pageFocus).focusRestorer().focusGroup()) {
                    if (inRow) ContinueCell(state, record, emptyMap(), emptyMap()) {}
                    Text("Recently added", Modifier.focusable())
                }
                Box { DetailPaneHost(state) }
            }
        }
        try {
            scene.settle()
            scene.sendKeyEvent(key(Key.Tab))
            scene.settle()
            scene.click()
            assertTrue(scene.focuses("Resume from 0:05"))
            scene.settle()
            repeat(6) { if (!scene.focuses("Mark as watched")) scene.sendKeyEvent(key(Key.DirectionDown)) }
            scene.click()
            assertTrue(scene.focuses("Mark as unwatched"))
            // Home's row drops the card once it is watched.
            inRow = false
            scene.settle()
            state.closeDetail()
            assertTrue(scene.focuses("Recently added"))
        } finally {
            BigScreen.override = null
            scene.close()
        }
    }

    /**
     * Keys go to what is on top: the palette opened over a video's details takes Enter, not the
     * pane's Play; with Downloads over a page that has its own back, Escape closes Downloads first.
     */
    @OptIn(InternalComposeUiApi::class)
    @Test
    fun thePaletteOverDetailsAndDownloadsOverAPageTakeTheKeys() {
        var pageShown by mutableStateOf(true)
        val scene = ImageComposeScene(1280, 800) {
            CompositionLocalProvider(LocalBackStack provides state.backStack) {
                // A series page, or "See all", under the modal.
                BackHandler(pageShown) { pageShown = false }
                Box {
                    ModalPageHost(state) { DownloadsPage(state) }
                    DetailPaneHost(state)
                    if (state.paletteOpen) SearchPalette(state, GlobalSearchViewModel { emptyList() }, emptyList()) {}
                }
            }
        }
        try {
            state.openDetail(DetailRequest(MediaItem(5L, 7L, 9, "Heat"), "Films"))
            assertTrue(scene.focuses("Play"))
            state.paletteOpen = true
            scene.settle()
            scene.click()
            scene.settle()
            assertNull(state.nowPlaying)

            state.go(Destination.Downloads)
            scene.settle()
            assertTrue(state.onKey(key(Key.Escape)))
            scene.settle()
            assertEquals(Destination.Home, state.destination)
            assertTrue(pageShown)
        } finally {
            scene.close()
        }
    }

    /**
     * On TV setup and then the tour, started again from Settings, hold the focus from their first
     * choice or Next: a remote goes through them and turns a switch, Settings under them takes no
     * key, and it has the keys again once they are over.
     */
    @OptIn(InternalComposeUiApi::class)
    @Test
    fun aRemoteGoesThroughSetupAndTheTourOverSettingsWhichTakesNoKeyUnderThemOnTv() {
        BigScreen.override = DesktopLayout.Tv
        var settingsClicks = 0
        // The effects (the settings' writes, the tour's steps) run on this thread between frames.
        val scene = ImageComposeScene(1280, 800, coroutineContext = betweenFrames) {
            val setupPending by state.settings.setupPending.collectAsState()
            val tour by state.settings.tourState.collectAsState(SettingsStore.TourState.Done)
            val scope = rememberCoroutineScope()
            // As the shell does: setup and the tour cover it.
            DisposableEffect(setupPending, tour) {
                state.shellCovered = setupPending || tour == SettingsStore.TourState.Pending
                onDispose { }
            }
            CompositionLocalProvider(LocalBackStack provides state.backStack) { BackHandler(state.modalOpen) { state.closeModal() } }
            ModalPageHost(state) {
                Column {
                    Text("Run setup again", Modifier.clickable { settingsClicks++; scope.launch { state.settings.replaySetup() } })
                    Text("Take the tour again", Modifier.clickable { settingsClicks++; scope.launch { state.settings.openTour() } })
                }
            }
            if (setupPending) SetupOverlay(state) else if (tour == SettingsStore.TourState.Pending) tourContent(scope, state)
        }
        fun tourDone() = runBlocking { state.settings.tourState.first() } == SettingsStore.TourState.Done
        try {
            runBlocking { state.settings.markSetupDone(); state.settings.markTourDone() }
            state.go(Destination.Settings)
            assertTrue(scene.focuses("Run setup again"))
            scene.click()
            // Setup opens on the size already chosen: a stray Return keeps it.
            assertTrue(scene.focuses("100%"))
            scene.click()
            scene.settle()
            assertEquals(UiScale.default, state.settings.uiScale.value)
            // Back is Settings' too: it stays open under setup.
            assertFalse(state.onKey(key(Key.Escape)))
            scene.sendKeyEvent(key(Key.DirectionDown))
            assertTrue(scene.focuses("Next"))
            scene.click()
            scene.settle()
            val light = state.settings.lightSettings.value.reducedMotion
            scene.sendKeyEvent(key(Key.DirectionUp))
            scene.click()
            scene.settle()
            assertEquals(!light, state.settings.lightSettings.value.reducedMotion)
            scene.sendKeyEvent(key(Key.DirectionDown))
            repeat(10) { if (state.settings.setupPending.value) { scene.click(); scene.settle() } }
            assertFalse(state.settings.setupPending.value)
            assertTrue(scene.focuses("Run setup again"))
            scene.sendKeyEvent(key(Key.DirectionDown))
            assertTrue(scene.focuses("Take the tour again"))
            scene.click()
            assertTrue(scene.focuses("Next"))
            repeat(20) {
                if (tourDone()) return@repeat
                scene.click()
                scene.settle()
                Thread.sleep(50)
            }
            assertTrue(tourDone())
            assertTrue(scene.focuses("Run setup again"))
            assertEquals(2, settingsClicks)
            assertTrue(state.modalOpen)
        } finally {
            BigScreen.override = null
            scene.close()
        }
    }

    /**
     * After a mouse press, which hides the focus ring and leaves Compose's keyboard mode, a remote's
     * arrows show the focused choice's fill again, as Tab does.
     */
    @OptIn(InternalComposeUiApi::class)
    @Test
    fun arrowsAfterAMousePressShowTheFocusedChoicesFillOnTv() {
        BigScreen.override = DesktopLayout.Tv
        lateinit var modes: InputModeManager
        val scene = ImageComposeScene(1280, 800) {
            modes = LocalInputModeManager.current
            // As the shell's surface does.
            Box(Modifier.fillMaxSize().trackFocusVisibility()) { ProvideFocusVisibility { SetupOverlay(state) } }
        }
        fun firstChip() = scene.render(++frame * 20_000_000L).peekPixels()!!.getColor(400, 418)
        try {
            assertTrue(scene.focuses("100%"))
            val plain = firstChip()
            scene.sendPointerEvent(PointerEventType.Press, Offset(640f, 150f))
            scene.sendPointerEvent(PointerEventType.Release, Offset(640f, 150f))
            modes.requestInputMode(InputMode.Touch)
            scene.sendKeyEvent(key(Key.DirectionRight))
            assertTrue(scene.focuses("115%"))
            repeat(2) { scene.sendKeyEvent(key(Key.DirectionLeft)) }
            assertTrue(scene.focuses("90%"))
            scene.settle()
            assertNotEquals(plain, firstChip())
        } finally {
            BigScreen.override = null
            scene.close()
        }
    }

    /**
     * On a desktop the first Tab in a dialog that a click opened shows the focus frame on the
     * button it reaches; a Return before it presses nothing.
     */
    @OptIn(InternalComposeUiApi::class)
    @Test
    fun theFirstTabInADialogOpenedByAClickShowsTheFocus() {
        var removed = false
        val scene = ImageComposeScene(1280, 800) {
            CompositionLocalProvider(LocalBackStack provides state.backStack) {
                ConfirmDialog(title = "Remove download?", message = "Heat Film", confirmLabel = "Remove", onConfirm = { removed = true }, onDismiss = {})
            }
        }
        try {
            scene.settle()
            // As the click that opened it leaves it.
            FocusVisibility.visible = false
            scene.click()
            scene.sendKeyEvent(key(Key.Tab))
            assertTrue(scene.focuses("Remove"))
            assertTrue(FocusVisibility.visible)
            assertFalse(removed)
        } finally {
            scene.close()
        }
    }

    /** On TV an episode's row on its series page takes the focus back when the episode's details close. */
    @OptIn(InternalComposeUiApi::class)
    @Test
    fun anEpisodesRowTakesTheFocusBackWhenItsDetailsCloseOnTv() {
        BigScreen.override = DesktopLayout.Tv
        state.detailFirst = true
        val episodes = listOf("S01E01", "S01E02").mapIndexed { i, code -> MediaItem(1L, i + 1L, i + 1, "Dark.$code.mkv", fileName = "Dark.$code.mkv") }
        val series = (SeriesShelf.arrange(episodes).single() as ShelfEntry.Show).series
        val second = SeriesShelf.tileTitle(episodes[1])
        val scene = ImageComposeScene(1280, 800) {
            CompositionLocalProvider(LocalBackStack provides state.backStack) {
                SeriesPage(state, series, rememberSeriesWatch(state), {})
                Box { DetailPaneHost(state) }
            }
        }
        try {
            repeat(12) { if (!scene.focuses(second)) scene.sendKeyEvent(key(Key.Tab)) }
            scene.click()
            assertTrue(scene.focuses("Play"))
            scene.settle()
            state.closeDetail()
            assertTrue(scene.focuses(second))
        } finally {
            BigScreen.override = null
            scene.close()
        }
    }

    @Test
    fun aModalOpensOverThePageAndItsChatWhileAPageReplacesTheChat() {
        state.go(Destination.Chats)
        state.openChat(chat)
        state.go(Destination.Settings)
        assertTrue(state.modalOpen)
        assertEquals(Destination.Chats, state.pageDestination)
        assertEquals(chat, state.openChat)
        state.backFromPage()
        assertEquals(Destination.Chats, state.destination)
        assertEquals(chat, state.openChat)
        state.go(Destination.History)
        assertNull(state.openChat)
    }

    @Test
    fun shortcutsNavigateButAreLeftToThePlayerWhileItPlays() {
        assertTrue(state.onPreviewKey(key(Key.Two, ctrl = true)))
        assertEquals(Destination.Chats, state.destination)
        assertTrue(state.onPreviewKey(key(Key.K, ctrl = true)))
        assertTrue(state.paletteOpen)
        // Going somewhere closes the palette.
        assertTrue(state.onPreviewKey(key(Key.Comma, ctrl = true)))
        assertEquals(Destination.Settings, state.destination)
        assertFalse(state.paletteOpen)
        // A plain digit is typing, not a shortcut.
        assertFalse(state.onPreviewKey(key(Key.One)))
        // Choosing chats only where the shell allows it (not while setup or the gate is up).
        state.chooseChatsAllowed = false
        assertFalse(state.onPreviewKey(key(Key.A, ctrl = true, shift = true)))
        state.chooseChatsAllowed = true
        assertTrue(state.onPreviewKey(key(Key.A, ctrl = true, shift = true)))
        assertTrue(AddChatsRequest.take())

        state.openPlayer(MediaItem(1L, 2L, 3, "Clip"), fromStart = false)
        assertFalse(state.onPreviewKey(key(Key.One, ctrl = true)))
        assertEquals(Destination.Settings, state.destination)
        state.closePlayer()
        assertTrue(state.onPreviewKey(key(Key.One, ctrl = true)))
        assertEquals(Destination.Home, state.destination)
    }
}
