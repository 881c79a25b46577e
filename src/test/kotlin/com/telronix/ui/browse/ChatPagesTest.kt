package com.telronix.ui.browse

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.InternalComposeUiApi
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.pointer.PointerButton
import androidx.compose.ui.input.pointer.PointerButtons
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.unit.Constraints
import com.telronix.data.AddedChat
import com.telronix.data.AddedChats
import com.telronix.data.AddedChoice
import com.telronix.data.ChatSummary
import com.telronix.data.DownloadRequest
import com.telronix.data.MediaItem
import com.telronix.data.OfflineDownloads
import com.telronix.data.PageCache
import com.telronix.data.SearchQuality
import com.telronix.data.SettingsStore
import com.telronix.data.StandInSession
import com.telronix.data.TdFolder
import com.telronix.data.VideoFilter
import com.telronix.data.VideoSort
import com.telronix.data.WatchedRecord
import com.telronix.data.WatchedStore
import com.telronix.desktop.DesktopLayout
import com.telronix.desktop.ui.AddChatsPage
import com.telronix.desktop.ui.BigScreen
import com.telronix.desktop.ui.ChatsPage
import com.telronix.desktop.ui.Destination
import com.telronix.desktop.ui.MediaGridPage
import com.telronix.desktop.ui.NavFrame
import com.telronix.desktop.ui.ShellState
import com.telronix.desktop.ui.addRemote
import com.telronix.desktop.ui.PaletteRow
import com.telronix.desktop.ui.buildRows
import com.telronix.ui.components.UiState
import com.telronix.ui.nav.LocalBackStack
import java.io.File
import java.util.concurrent.CountDownLatch
import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.coroutineContext
import kotlin.io.path.createTempDirectory
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import org.drinkless.tdlib.StandInHub
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.BeforeAll

/**
 * The chats pages, a chat's videos, choosing chats and the search palette, through their view
 * models on the Telegram stand-in: 101 channels, so the chat list takes two pages.
 */
class ChatPagesTest {
    companion object {
        private lateinit var root: File
        private lateinit var settings: SettingsStore

        @JvmStatic
        @BeforeAll
        fun signIn() {
            root = createTempDirectory("chats-test").toFile()
            val served = File(root, "telegram")
            listOf("S01E01", "S01E02", "S01E03").forEachIndexed { i, code ->
                File(served, "Series/The.Expanse.$code.720p.mkv").apply { parentFile.mkdirs(); writeBytes(ByteArray(1000 * (i + 1))); setLastModified(1_700_000_000_000L + i * 60_000L) }
            }
            File(served, "FilmClub/Heat.1995.1080p.BluRay.mkv").apply { parentFile.mkdirs(); writeBytes(ByteArray(5000)) }
            repeat(99) { File(served, "Extra%03d".format(it)).mkdirs() }
            // Another chat's smaller copy of the same film.
            File(served, "Extra000/Heat.1995.720p.mkv").writeBytes(ByteArray(1000))
            settings = SettingsStore(File(root, "settings"))
            StandInSession.signIn(served, File(root, "tdlib"), "+44 7700 900126")
        }

        /** Leaves TDLib signed out, as the other Telegram tests expect to find it. */
        @JvmStatic
        @AfterAll
        fun signOut() {
            runBlocking { AddedChats.choose(emptyList()) }
            StandInSession.signOut()
        }

        private val noDownloads = object : OfflineDownloads.Runner {
            override fun enqueue(request: DownloadRequest) = Unit
            override fun cancel(fileId: Int) = Unit
        }

        private fun wait(block: suspend () -> Unit) = runBlocking { withTimeout(20_000) { block() } }

        /**
         * This thread's dispatcher, for a scene: its effects then resume here between frames, as the
         * app's resume on the window's thread (unconfined, they write state from worker threads).
         */
        private suspend fun here() = coroutineContext[ContinuationInterceptor]!!

        private fun focused(node: SemanticsNode): List<SemanticsNode> =
            listOfNotNull(node.takeIf { it.config.getOrNull(SemanticsProperties.Focused) == true }) + node.children.flatMap(::focused)

        private fun texts(node: SemanticsNode): List<String> =
            node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + node.children.flatMap(::texts)

        /**
         * Draws [title]'s grid as the app does, its videos shown whatever their size; [check] waits
         * (drawing on) until a text shows, and is handed the scene.
         */
        private fun onGrid(title: String, check: suspend (ShellState, List<MediaItem>, suspend (String) -> Unit, ImageComposeScene) -> Unit) = wait {
            val state = ShellState(settings, WatchedStore(createTempDirectory("grid").toFile()), noDownloads)
            settings.setMinSizeBytes(0)
            val chat = PageCache().chats().first { it.title == title }
            val items = MediaListViewModel(chat.id, PageCache()).state.first { !it.loading && it.items.isNotEmpty() }.items
            val scene = ImageComposeScene(1280, 800, coroutineContext = here()) { CompositionLocalProvider(LocalBackStack provides state.backStack) { MediaGridPage(state, chat) } }
            try {
                check(state, items, { text ->
                    while (scene.semanticsOwners.none { text in texts(it.unmergedRootSemanticsNode) }) {
                        scene.render()
                        delay(50)
                    }
                }, scene)
            } finally {
                scene.close()
            }
        }

        private suspend fun loaded(model: ChatListViewModel, size: Int): List<ChatSummary> =
            (model.state.first { (it as? UiState.Content)?.value?.chats?.size == size } as UiState.Content).value.chats
    }

    @Test
    fun chatListLoadsInPagesThenFiltersAndSorts() = wait {
        val model = ChatListViewModel(settings, PageCache())
        model.load()
        loaded(model, 100)
        assertTrue(model.paging.value.more)
        model.loadMore()
        val chats = loaded(model, 101)
        assertFalse(model.paging.value.more)
        model.close()

        val chatsTab = BrowseSection.of(BrowseTab.Chats)
        val byName = filterChats(chats, chatsTab, emptySet(), "", ChatFilter.All, ChatSort.Name).map { it.title }
        assertEquals(chats.map { it.title }.sortedBy { it.lowercase() }, byName)
        val film = chats.first { it.title == "FilmClub" }
        assertEquals(listOf(film), filterChats(chats, BrowseSection.of(BrowseTab.Favorites), setOf(film.id), "", ChatFilter.All, ChatSort.Recent))
        assertEquals(listOf("FilmClub"), filterChats(chats, chatsTab, emptySet(), "film", ChatFilter.All, ChatSort.Recent).map { it.title })
        // Every served chat is a channel: the groups filter empties the tab, the channels one keeps it.
        assertTrue(filterChats(chats, chatsTab, emptySet(), "", ChatFilter.Groups, ChatSort.Recent).isEmpty())
        assertEquals(101, filterChats(chats, chatsTab, emptySet(), "", ChatFilter.Channels, ChatSort.Recent).size)
        // A folder lists only the chats Telegram put in it.
        val folder = BrowseSection.Folder(7, "Films")
        assertEquals(listOf(film), filterChats(BrowseData(chats, mapOf(7 to setOf(film.id))).chats, folder, emptySet(), "", ChatFilter.All, ChatSort.Recent))
    }

    @Test
    fun chipsPutAllChatsWhereTelegramDoesAndMarkTheShownOne() {
        val chips = chatPageChips(listOf(TdFolder(1, "Work"), TdFolder(2, "Films")), mainListPosition = 1)
        assertEquals(listOf("Work", ChatFilter.All.label, "Films"), chips.take(3).map { it.label })
        val films = chips.filterIsInstance<ChatPageChip.Folder>().single { it.folder.id == 2 }
        assertTrue(films.isSelected(films.folder, ChatFilter.Unread))
        assertFalse(ChatPageChip.Filter(ChatFilter.Unread).isSelected(films.folder, ChatFilter.Unread))
        assertTrue(ChatPageChip.Filter(ChatFilter.Unread).isSelected(BrowseSection.of(BrowseTab.Chats), ChatFilter.Unread))
    }

    @Test
    fun choosingChatsNarrowsTheBrowsedList() = wait {
        val model = ChatListViewModel(settings, PageCache())
        model.observeChats()
        model.load()
        val all = loaded(model, 100)
        val choose = newAddChatsViewModel(settings)
        val film = all.first { it.title == "FilmClub" }
        choose.toggle(film, all)
        choose.save(all)
        assertFalse(film in loaded(model, 99))
        val kept = assertIs<AddedChoice.Some>(AddedChats.choice.value)
        // The choice is kept beside the settings: a restart reading that file browses the same chats.
        val restarted = createTempDirectory("restart").toFile()
        File(settings.dir, "added-chats.json").copyTo(File(restarted, "added-chats.json"))
        AddedChats.keepIn(restarted)
        assertEquals(kept, AddedChats.choice.value)
        AddedChats.keepIn(settings.dir)
        // Hiding a chat while some are chosen narrows that choice; the unchosen film stays out.
        addRemote(ShellState(settings, WatchedStore(File(root, "data")), noDownloads), all.first { it.id == kept.chats[0].id }, all.map { AddedChat(it.id, it.title) })
        assertEquals(kept.chats.drop(1), assertIs<AddedChoice.Some>(AddedChats.choice.value).chats)
        choose.pickAll()
        choose.save(all)
        loaded(model, 100)
        assertEquals(AddedChoice.All, AddedChats.choice.value)
        model.close()
    }

    @Test
    fun chatMediaListsItsVideosAndTheGridFiltersThem() = wait {
        val series = PageCache().chats().first { it.title == "Series" }
        val model = MediaListViewModel(series.id, PageCache())
        val items = model.state.first { !it.loading && it.items.isNotEmpty() }.items
        assertEquals(listOf("S01E03", "S01E02", "S01E01"), items.map { it.code })
        model.type("S01E02")
        assertEquals(listOf("S01E02"), model.state.first { !it.loading && it.query == "S01E02" }.items.map { it.code })

        val watchedKey = SettingsStore.progressKey(series.id, items[0].messageId)
        val startedKey = SettingsStore.progressKey(series.id, items[1].messageId)
        val unwatched = gridVideos(items, VideoFilter.Unwatched, VideoSort.Oldest, 0, setOf(watchedKey), setOf(startedKey))
        assertEquals(listOf("S01E01"), unwatched.shown.map { it.code })
        // The size floor hides the smallest and counts it.
        val big = gridVideos(items, VideoFilter.All, VideoSort.Largest, 1500, emptySet(), emptySet())
        assertEquals(listOf("S01E03", "S01E02"), big.shown.map { it.code })
        assertEquals(1, big.sizeHidden)
        // Name orders a show's episodes, which share their title, by their code.
        assertEquals(listOf("S01E01", "S01E02", "S01E03"), gridVideos(items, VideoFilter.All, VideoSort.Name, 0, emptySet(), emptySet()).shown.map { it.code })
    }

    @Test
    fun aChatOfOneShowHeadsItsGridWithTheCourseProgress() = onGrid("Series") { state, items, shown, _ ->
        state.watched.mark(WatchedRecord(items[2].chatId, items[2].messageId, items[2].fileId, items[2].title))
        shown("1 of 3 watched")
    }

    @Test
    fun aRenameShowsOnTheGridTileUntilItIsReset() = onGrid("Series") { state, items, shown, _ ->
        shown("The Expanse S01E02")
        state.settings.correct(listOf(items[1])) { it.copy(title = "Renamed") }
        shown("Renamed")
        state.settings.correct(listOf(items[1])) { it.copy(title = null) }
        shown("The Expanse S01E02")
    }

    @OptIn(InternalComposeUiApi::class)
    @Test
    fun arrowsMoveTheFocusAlongTheGridUnderItsCourseHeading() = onGrid("Series") { state, _, shown, scene ->
        shown("0 of 3 watched")
        // Presses [key], then draws on until the focused tile is [title]'s (null: a control, not a tile).
        suspend fun press(key: Key?, title: String?) {
            key?.let { scene.sendKeyEvent(KeyEvent(it, KeyEventType.KeyDown)) }
            while (scene.semanticsOwners.flatMap { focused(it.unmergedRootSemanticsNode) }.map(::texts).none { if (title == null) it.none { "Expanse" in it } else title in it }) {
                scene.render()
                delay(50)
            }
        }
        press(Key.Tab, "The Expanse S01E03")
        press(Key.DirectionRight, "The Expanse S01E02")
        press(Key.MoveEnd, "The Expanse S01E01")
        press(Key.DirectionLeft, "The Expanse S01E02")
        // Up from the first row is left to the focus, to move on to the chat's chrome or the bar.
        assertFalse(scene.sendKeyEvent(KeyEvent(Key.DirectionUp, KeyEventType.KeyDown)))
        // Down from the chat's back button goes back to the tile last focused.
        press(Key.Tab, "The Expanse S01E01")
        press(Key.Tab, null)
        press(Key.DirectionDown, "The Expanse S01E01")
        // Closing the chat's search (Escape) hands the focus back to that tile.
        state.searchOpener?.invoke()
        press(null, null)
        state.backStack.back()
        press(null, "The Expanse S01E01")
    }

    @Test
    fun theSortMenuOpensAtItsCellOfTheBar() = onGrid("Series") { _, _, shown, scene ->
        shown("Sort")
        fun bounds(text: String): Rect = scene.semanticsOwners.flatMap { owner ->
            generateSequence(listOf(owner.unmergedRootSemanticsNode)) { nodes -> nodes.flatMap { it.children }.ifEmpty { null } }.flatten()
        }.filter { node -> node.config.getOrNull(SemanticsProperties.Text)?.any { it.text == text } == true }.map { it.boundsInWindow }.first { it.width > 0 }
        scene.render()
        val cell = bounds("Sort")
        scene.sendPointerEvent(PointerEventType.Press, cell.center, buttons = PointerButtons(isPrimaryPressed = true), button = PointerButton.Primary)
        scene.sendPointerEvent(PointerEventType.Release, cell.center, button = PointerButton.Primary)
        shown("Newest")
        scene.render()
        // The menu's rows start past its tick column, from the Sort cell's left edge, not the bar's.
        val row = bounds("Newest").left
        assertTrue(row - cell.left in 0f..80f, "menu row at $row, Sort caption at ${cell.left}")
    }

    /** The tile played takes the focus back as the player closes, though the mini player's small window dropped it meanwhile. */
    @OptIn(InternalComposeUiApi::class)
    @Test
    fun theTilePlayedTakesTheFocusBackAfterTheMiniPlayer() = onGrid("Series") { state, _, shown, scene ->
        suspend fun focusOn(title: String) {
            while (scene.semanticsOwners.flatMap { focused(it.unmergedRootSemanticsNode) }.map(::texts).none { title in it }) {
                scene.render()
                delay(50)
            }
        }
        shown("The Expanse S01E02")
        scene.sendKeyEvent(KeyEvent(Key.Tab, KeyEventType.KeyDown))
        scene.sendKeyEvent(KeyEvent(Key.DirectionRight, KeyEventType.KeyDown))
        focusOn("The Expanse S01E02")
        scene.sendKeyEvent(KeyEvent(Key.Enter, KeyEventType.KeyDown))
        scene.sendKeyEvent(KeyEvent(Key.Enter, KeyEventType.KeyUp))
        while (state.nowPlaying == null) {
            scene.render()
            delay(50)
        }
        // The focus moves on, and the window shrinks to the mini player's: the tile played is dropped.
        scene.sendKeyEvent(KeyEvent(Key.Tab, KeyEventType.KeyDown))
        focusOn("The Expanse S01E01")
        scene.constraints = Constraints.fixed(320, 180)
        while (scene.semanticsOwners.any { "The Expanse S01E02" in texts(it.unmergedRootSemanticsNode) }) {
            scene.render()
            delay(50)
        }
        // Back to full size, the tile is made anew; then the player closes.
        scene.constraints = Constraints.fixed(1280, 800)
        shown("The Expanse S01E02")
        state.closePlayer()
        state.refocusAfterPlayer()
        focusOn("The Expanse S01E02")
    }

    @Test
    fun closingAChatPutsTheFocusBackOnItsRow() = wait {
        val state = ShellState(settings, WatchedStore(createTempDirectory("rows").toFile()), noDownloads)
        val model = ChatListViewModel(settings, PageCache())
        model.load()
        val left = loaded(model, 100).first { it.title != "FilmClub" }
        // The page comes back as the chat closes, as Browse shows one or the other.
        state.openChat(left)
        val scene = ImageComposeScene(1280, 800, coroutineContext = here()) { if (state.openChat == null) ChatsPage(state, model, false) }
        var frame = 0L
        try {
            state.closeChat()
            while (scene.semanticsOwners.flatMap { focused(it.unmergedRootSemanticsNode) }.map(::texts).none { left.title in it }) {
                scene.render(++frame * 50_000_000L)
                delay(50)
            }
        } finally {
            scene.close()
            model.close()
        }
    }

    /**
     * On TV the choose-chats page takes the remote's keys: Down reaches a chat, Return unticks it,
     * Done keeps the choice; opened again, Escape leaves it as Cancel does.
     */
    @OptIn(InternalComposeUiApi::class)
    @Test
    fun aRemoteChoosesChatsAndBackLeavesThePage() = wait {
        BigScreen.override = DesktopLayout.Tv
        val state = ShellState(settings, WatchedStore(createTempDirectory("choose").toFile()), noDownloads)
        val model = ChatListViewModel(settings, PageCache())
        model.load()
        val titles = loaded(model, 100).map { it.title }
        val scene = ImageComposeScene(1280, 800, coroutineContext = here()) {
            CompositionLocalProvider(LocalBackStack provides state.backStack) { AddChatsPage(state, model) }
        }
        var frame = 0L
        suspend fun focusedTexts(): List<String> {
            scene.render(++frame * 50_000_000L)
            delay(5)
            return scene.semanticsOwners.flatMap { focused(it.unmergedRootSemanticsNode) }.flatMap(::texts)
        }
        suspend fun press(key: Key) = scene.sendKeyEvent(KeyEvent(key, KeyEventType.KeyDown)).also { focusedTexts() }
        suspend fun pressUntil(key: Key, text: String) { while (text !in focusedTexts()) press(key) }
        suspend fun click() { press(Key.Enter); scene.sendKeyEvent(KeyEvent(Key.Enter, KeyEventType.KeyUp)); repeat(3) { focusedTexts() } }
        try {
            state.chooseChats()
            var unticked: String? = null
            while (unticked == null) { press(Key.DirectionDown); unticked = focusedTexts().firstOrNull { it in titles } }
            click()
            pressUntil(Key.DirectionDown, "Cancel")
            pressUntil(Key.DirectionRight, "Done")
            click()
            assertFalse(AddChatsState.open)
            val chosen = assertIs<AddedChoice.Some>(AddedChats.choice.value).chats.map { it.title }
            assertFalse(unticked in chosen)
            state.chooseChats()
            while (AddChatsState.open.not() || focusedTexts().isEmpty()) focusedTexts()
            assertTrue(state.onKey(KeyEvent(Key.Escape, KeyEventType.KeyDown)))
            focusedTexts()
            assertFalse(AddChatsState.open)
            assertEquals(chosen, assertIs<AddedChoice.Some>(AddedChats.choice.value).chats.map { it.title })
        } finally {
            BigScreen.override = null
            AddedChats.choose(emptyList())
            scene.close()
            model.close()
        }
    }

    /** On TV Up from a chat climbs the page, through the chips and the search field, back to the bar. */
    @OptIn(InternalComposeUiApi::class)
    @Test
    fun upFromTheChatsReachesTheBarOnTv() = wait {
        BigScreen.override = DesktopLayout.Tv
        val state = ShellState(settings, WatchedStore(createTempDirectory("up").toFile()), noDownloads)
        val model = ChatListViewModel(settings, PageCache())
        model.load()
        val titles = loaded(model, 100).map { it.title }
        state.go(Destination.Chats)
        val scene = ImageComposeScene(1280, 800, coroutineContext = here()) {
            NavFrame(state, null, null) { ChatsPage(state, model, false) }
        }
        var frame = 0L
        suspend fun focusedNodes(): List<SemanticsNode> {
            scene.render(++frame * 50_000_000L)
            delay(5)
            return scene.semanticsOwners.flatMap { focused(it.unmergedRootSemanticsNode) }
        }
        try {
            // In from the bar's tab, which has the focus at start.
            while (!state.tvBar.focused) focusedNodes()
            while (focusedNodes().flatMap(::texts).none { it in titles }) scene.sendKeyEvent(KeyEvent(Key.DirectionDown, KeyEventType.KeyDown))
            var field = false
            repeat(4) {
                if (state.tvBar.focused) return@repeat
                scene.sendKeyEvent(KeyEvent(Key.DirectionUp, KeyEventType.KeyDown))
                field = field || focusedNodes().any { SemanticsProperties.EditableText in it.config }
            }
            assertTrue(field)
            assertTrue(state.tvBar.focused)
        } finally {
            BigScreen.override = null
            scene.close()
            model.close()
        }
    }

    @Test
    fun paletteRanksChatMatchesAndGroupsFoundVideos() = wait {
        val chats = PageCache().chats()
        val search = GlobalSearchViewModel { emptyList() }
        search.submit("heat")
        val ui = search.state.first { !it.searching && it.shown.isNotEmpty() }
        // Two chats' copies of one film make one title, led by the bigger copy.
        val film = ui.shown.single()
        assertEquals(2, film.copies.size)
        assertEquals(chats.first { it.title == "FilmClub" }.id, film.lead.chatId)
        val rows = buildRows(ui, chats, emptySet(), emptyList(), false, search, null, {})
        val videos = rows.indexOfFirst { it is PaletteRow.Heading && it.text == com.telronix.i18n.L.searchVideosHeading }
        assertIs<PaletteRow.Video>(rows[videos + 1])

        // A quality nothing has hides everything, says so, and offers to clear the filter.
        search.setFilters(ui.filters.copy(quality = SearchQuality.UHD))
        val hidden = search.state.value
        assertTrue(hidden.shown.isEmpty())
        assertEquals(listOf(SearchHidden(SearchQuality.UHD, 2)), hidden.hiddenBy)
        val notes = buildRows(hidden, chats, emptySet(), emptyList(), false, search, null, {})
        assertTrue(notes.any { it is PaletteRow.Note && it.text == hidden.hiddenBy.single().message(hidden) })
        assertTrue(notes.any { it is PaletteRow.Action })

        // Chat matches: a favourite wins a tie, and past three a "show all" row carries the count.
        val favourite = chats.first { it.title == "Extra005" }
        val matched = buildRows(ui.copy(query = com.telronix.data.SearchQuery("extra00")), chats, setOf(favourite.id), emptyList(), false, search, null, {})
        assertEquals(favourite, (matched.first { it is PaletteRow.Chat } as PaletteRow.Chat).chat)
        assertEquals(3, matched.count { it is PaletteRow.Chat })
        // Ten titles start with the words, nine more (Extra010…090) hold its letters in order.
        assertEquals(19, (matched.single { it is PaletteRow.MoreChats } as PaletteRow.MoreChats).count)

        // With archived chats included, the main list's chats are still searched.
        search.setFilters(SearchFilters(includeArchived = true))
        assertEquals(2, search.state.first { !it.searching && it.shown.isNotEmpty() }.shown.single().copies.size)
    }

    @Test
    fun retryingASlowSearchLeavesNoErrorAboveItsResults() = wait {
        val search = GlobalSearchViewModel { emptyList() }
        // Telegram holds its answers (the stand-in's one thread waits) until the search is retried.
        val held = CountDownLatch(1)
        StandInHub.worker.execute { held.await() }
        search.submit("heat")
        delay(1_000)
        withContext(Dispatchers.Main) { search.retry() }
        held.countDown()
        val ui = search.state.first { !it.searching && it.shown.isNotEmpty() }
        assertNull(ui.error)
    }
}
