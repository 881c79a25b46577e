package com.telronix.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.unit.dp

import com.telronix.data.ChatsGate
import com.telronix.data.GoneVideos
import com.telronix.data.PageQueries
import com.telronix.data.Series
import com.telronix.data.Td
import com.telronix.ui.browse.BrowseData
import com.telronix.ui.browse.ChatFilter
import com.telronix.ui.browse.ChatListViewModel
import com.telronix.ui.browse.ChatSort
import com.telronix.ui.browse.GlobalSearchViewModel
import com.telronix.ui.browse.HistoryTab
import com.telronix.ui.components.UiState
import com.telronix.ui.i18n.LocalStrings
import com.telronix.ui.nav.BackHandler
import com.telronix.ui.theme.Tone

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.flow.mapNotNull
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
internal fun Browse(state: ShellState, player: @Composable (PlayRequest, () -> Unit) -> Unit) {
        val s = LocalStrings.current
        // Keyed on Unit, so one view model lives for as long as Browse does.
        val chats = rememberViewModel(Unit) { ChatListViewModel(state.settings, PageQueries.cache) }
        DisposableEffect(chats) {
            chats.observeChats()
            onDispose { chats.stopObservingChats() }
        }
        LaunchedEffect(Unit) { chats.refreshIfStale() }
        // Mirror the detail-first setting into the shell state.
        LaunchedEffect(state) { state.settings.detailFirst.collect { state.detailFirst = it } }
        // Crash reporting follows the setting in this session, wherever it is changed; off the
        // main thread, as stopping flushes the SDK.
        val crashReports by state.settings.crashReports.collectAsState()
        LaunchedEffect(crashReports) { withContext(Dispatchers.IO) { ShellCrashReportingToggle(crashReports)(this) } }
        com.telronix.desktop.ui.DesktopChecks(state)
        // Once folders exist, try to take only folders; on success open the first folder.
        val folderList by Td.folders.collectAsState()
        // Keyed on emptiness, so this runs when folders first appear rather than on every list
        // change. The list is read as it stood at that moment.
        LaunchedEffect(folderList.isNotEmpty()) {
            val first = folderList.firstOrNull() ?: return@LaunchedEffect
            // A failure counts as false, so no folder is opened.
            val ok = runCatching { state.settings.takeOnlyFolders() }.getOrDefault(false)
            if (ok) state.pickChatSection(com.telronix.ui.browse.BrowseSection.Folder(first.id, first.title))
        }
        // Restore the persisted chat filter/sort and history preferences, then keep them saved.
        LaunchedEffect(state) {
            // If one read fails, the reads after it are skipped and those fields keep their
            // defaults. The watchers below still start.
            runCatching {
                state.settings.chatFilter.first().let { state.chatFilter = ChatFilter.decode(it) }
                state.settings.chatSort.first().let { state.chatSort = ChatSort.decode(it) }
                state.settings.historyTab.first().let { state.historyTab = HistoryTab.decode(it) }
                state.settings.historySort.first().let { state.historySort = ChatSort.decode(it) }
            }
            // This collect runs in its own child because the collect below suspends for as long as
            // the effect lives.
            launch {
                snapshotFlow { state.historySort }.drop(1).collect { state.settings.setHistorySort(it) }
            }
            // drop(1) skips the value the snapshot flow emits at once, so restored or default
            // values are not written straight back. Only later edits are saved.
            snapshotFlow { Triple(state.chatFilter, state.chatSort, state.historyTab) }
                .drop(1)
                .collect { (filter, sort, tab) -> launch { state.settings.saveChatPrefs(filter, sort, tab) } }
        }
        // Auto-open: reopen the remembered chat once it shows up in the chat list.
        LaunchedEffect(Unit) {
            val target = runCatching { state.settings.autoOpenTarget() }.getOrNull() ?: return@LaunchedEffect
            // This suspends until a Content state lists the remembered chat.
            val chat = chats.state
                .mapNotNull { ui -> (ui as? UiState.Content<BrowseData>)?.value?.chats?.firstOrNull { it.id == target } }
                .firstOrNull() ?: return@LaunchedEffect
            // A late match opens the chat only if the user has not opened one and is still on Home
            // or Chats.
            if (state.openChat == null &&
                (state.destination == Destination.Home || state.destination == Destination.Chats)
            ) {
                state.openChat(chat)
            }
        }
        // App-data housekeeping, deferred past startup.
        LaunchedEffect(Unit) {
            // Housekeeping starts 20 s after Browse opens. A failure is ignored.
            delay(HOUSEKEEPING_DELAY_MS)
            runCatching { com.telronix.desktop.DesktopStorage.housekeeping(state.extras.watchCache) }
        }
        // In-app update awareness.
        val updateState = rememberNavUpdate(state)
        UpdatePopupTrigger(state, updateState)
        val setupPending by state.settings.setupPending.collectAsState(false)
        val chatsGate = com.telronix.ui.browse.rememberChatsGate(chats, setupPending)
        val gateUp = ChatsGate.up(chatsGate)
        val tour by state.settings.tourState.collectAsState(com.telronix.data.SettingsStore.TourState.Done)
        // First-run setup, the chats gate and the tour cover the shell; tell the shell while one is up.
        DisposableEffect(setupPending, gateUp, tour) {
            // The effect restarts when a flag changes. onDispose clears the flag so the shell
            // is not left covered after Browse leaves.
            state.shellCovered = setupPending || gateUp || tour == com.telronix.data.SettingsStore.TourState.Pending
            onDispose { state.shellCovered = false }
        }
        val chatsUi by chats.state.collectAsState()
        DownloadToasts(state)
        val toast = com.telronix.ui.components.rememberToast()
        // Prune broken continue-watching rows once on open and report how many went.
        LaunchedEffect(Unit) {
            val pruned = runCatching { state.settings.pruneBrokenHistory() }.getOrDefault(0)
            // A failed prune reports 0, so no toast is shown.
            if (pruned > 0) toast(s.continuePruned(pruned))
        }
        // Follow videos that disappear and report them.
        LaunchedEffect(Unit) {
            GoneVideos.follow(
                state.settings,
                state.watched,
                { chatId, messageId -> state.forgetVideo(chatId, messageId) },
                { message -> toast(message) },
            )
        }
        // Surface shell notices as a brief toast.
        LaunchedEffect(Unit) { state.notices.collect { toast(it) } }
        val browseScope = rememberCoroutineScope()
        // Start connectivity tracking while Browse is up.
        LaunchedEffect(Unit) { com.telronix.desktop.DesktopConnectivity.start() }
        val network by com.telronix.desktop.DesktopConnectivity.status
            .collectAsState()
        val telegramConnected by Td.connected
            .collectAsState()
        val connection =
            rememberConnectionNotice(network, telegramConnected) {
                chats.load()
                // browseScope ends with Browse, so recovery work is cancelled when Browse leaves.
                browseScope.launch { connectionRecovered(state) }
            }
        // Back closes an open chat first, then pops an open page.
        BackHandler(enabled = state.openChat != null) { state.closeChat() }
        BackHandler(enabled = state.openChat == null && state.destination != Destination.Home) {
            state.backFromPage()
        }
        // When playback ends, the card that started it takes the focus back; failing that, on the
        // big screen with no detail page open, pull focus back into the current page.
        var wasPlaying by remember { mutableStateOf(false) }
        // Keyed on whether something is playing, so this runs only when playback starts or stops.
        // wasPlaying holds the previous value, so the first run never moves focus.
        LaunchedEffect(state.nowPlaying == null) {
            val now = state.nowPlaying != null
            if (wasPlaying && !now) {
                // Wait one frame so the player has left the composition before focus is requested.
                withFrameNanos { }
                if (!state.refocusAfterPlayer() && BigScreen.on && state.detail == null) state.focusPage()
            }
            wasPlaying = now
        }
        // Each destination keeps its saveable UI state while it is current or held as the page.
        val pages = rememberSaveableStateHolder()
        // States are keyed by destination name. The current destination and the held page keep
        // their state.
        LaunchedEffect(state.destination) {
            // Drop state for destinations that are neither current nor the held page, so a page
            // reopens fresh on a new visit.
            Destination.entries
                .filterNot { it == state.destination || it == state.pageDestination }
                .forEach { pages.removeState(it.name) }
        }
        val accountHeader by chats.accountHeader.collectAsState()
        val shownPage: @Composable (Destination) -> Unit = { destination ->
            DestinationPage(state, chats, chatsUi, accountHeader, destination)
        }
        // This is see-through only when the local marks video behind the page and something is
        // actually playing.
        val seeThrough = LocalVideoBehindPage.current && state.nowPlaying != null
        var pageFocused by remember { mutableStateOf(false) }
        DisposableEffect(Unit) {
            onDispose { pageFocused = false }
        }
        Box(Modifier.fillMaxSize().onFocusChanged { pageFocused = it.hasFocus }, contentAlignment = Alignment.TopStart) {
            Box(
                Modifier.fillMaxSize().then(if (seeThrough) Modifier.drawWithContent { drawContent() } else Modifier),
                contentAlignment = Alignment.TopStart,
            ) {
                NavFrame(state, updateState, accountHeader, Modifier.fillMaxSize(), state.openChat == null) {
                    NavContent(state, pages, shownPage)
                }
            }
            Box(
                Modifier.fillMaxSize().then(if (seeThrough) Modifier.drawWithContent { drawContent() } else Modifier),
                contentAlignment = Alignment.TopStart,
            ) {
                // Keeps the last modal destination so the host still has a page while it closes.
                var panelPage by remember { mutableStateOf(state.destination) }
                // Updated only while the destination is modal. After closing, panelPage keeps the
                // last modal page, so the host still has content while it closes.
                if (state.destination.isModal()) panelPage = state.destination
                ModalPageHost(state) {
                    ModalContent(pages, panelPage, shownPage)
                }
            }
            if (!gateUp) com.telronix.desktop.ui.AddChatsPage(state, chats)
            val searchVm = rememberViewModel(Unit) {
                GlobalSearchViewModel(searchPeers = { query -> state.searchPeers(query) })
            }
            // Feed continue-watching and download-history changes into search.
            LaunchedEffect(state.settings, searchVm) {
                // The emitted values are ignored. Any change in either flow triggers update, but
                // only after both have emitted once.
                combine(
                    state.settings.continueWatching,
                    state.settings.downloadHistory,
                ) { _, _ -> }.collect { searchVm.update() }
            }
            // On (re)connect, refresh search.
            LaunchedEffect(telegramConnected) {
                if (telegramConnected) searchVm.reconnected()
            }
            // On (re)connect, push pending watch state.
            LaunchedEffect(telegramConnected) {
                if (telegramConnected)
                    com.telronix.data.ResumeSync.syncSoon(state.settings)
            }
            // A series picked in search opens over the palette, in place of any open details; its back
            // clears it.
            var searchSeries by remember { mutableStateOf<Series?>(null) }
            searchSeries?.let { s ->
                Box(Modifier.fillMaxSize().background(Tone.Background)) {
                    SeriesPage(
                        state = state,
                        shown = s,
                        watch = rememberSeriesWatch(state),
                        onClose = { searchSeries = null },
                    )
                }
            }
            DetailPaneHost(state)
            // The palette is hidden while something plays.
            if (state.paletteOpen && state.nowPlaying == null) {
                SearchPalette(
                    state, searchVm,
                    (chatsUi as? UiState.Content<BrowseData>)?.value?.chats ?: emptyList(),
                ) { state.closeAllDetails(); searchSeries = it }
            }
            DesktopLinkHost(state)
            UpdatePopupHost(state)
            LowStorageQuestionHost(state)
            // Shell notices sit in the bottom-end corner, clear of the bars.
            if (!setupPending && !gateUp) {
                // On the big screen the inset is fixed. Otherwise it clears the taller of the nav
                // and chat bars.
                val bottomInset = if (BigScreen.on)
                    24.dp
                else maxOf(NavBarClearance, ChatBarClearance)
                ShellNotices(
                    state,
                    Modifier.align(Alignment.BottomEnd).padding(24.dp, 24.dp, 24.dp, bottomInset),
                )
            }
            // First-run setup, else the chats gate, covers the shell.
            if (setupPending) {
                SetupOverlay(state)
            } else if (gateUp) {
                ChatsGateOverlay(state, chats, chatsGate == ChatsGate.Move.Wait)
            }
            // First-run tour: a full-area surface over the shell.
            if (!setupPending && !gateUp && tour == com.telronix.data.SettingsStore.TourState.Pending) {
                // This scope belongs to the tour branch and is cancelled when the tour leaves the
                // composition.
                val tourScope = rememberCoroutineScope()
                CoverWindowControls()
                Surface(Modifier.fillMaxSize().windowDrag(), color = Tone.Background) {
                    tourContent(tourScope, state)
                }
            }
            if (com.telronix.data.SupportReminder.enabled && !setupPending && !gateUp) SupportAskHost(state)
            ConnectionBanner(connection, Modifier.align(Alignment.TopCenter).padding(top = 12.dp))
            // Declared last in the Box, so the player draws above every other layer.
            state.nowPlaying?.let { request ->
                // The player covers everything; back closes it.
                val playHostModifier = Modifier.fillMaxSize()
                    .then(if (seeThrough) Modifier else Modifier.background(Tone.Background))
                Box(playHostModifier, contentAlignment = Alignment.TopStart) {
                    BackHandler { state.closePlayer() }
                    player(request) { state.closePlayer() }
                }
            }
        }
}
