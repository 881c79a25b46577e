package com.telronix.desktop.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.SaveableStateHolder
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import com.telronix.data.Account
import com.telronix.data.SettingsStore
import com.telronix.data.SupportReminder
import com.telronix.ui.browse.BrowseData
import com.telronix.ui.browse.ChatListViewModel
import com.telronix.ui.components.UiState
import kotlinx.coroutines.launch

// Browse's page layer (Browse.kt) joined to the pages in ShellSurface.kt (HomePage, ChatsPage,
// HistoryPage, DownloadsPage, SettingsPage, MediaGridPage).

/** The page under the nav frame; while it holds focus, player keys are left to it. */
@Composable
internal fun NavContent(state: ShellState, pages: SaveableStateHolder, shownPage: @Composable (Destination) -> Unit) {
    val pageFocused = remember { mutableStateOf(false) }
    DisposableEffect(Unit) { pageFocusEffect(pageFocused) }
    Box(Modifier.fillMaxSize().onFocusChanged { onPageFocusChanged(pageFocused, it) }) {
        browsePageContent(state, pages, shownPage)
    }
}

/** One destination's page, fed the chat list and the account as they stand now. */
@Composable
internal fun DestinationPage(
    state: ShellState,
    chats: ChatListViewModel,
    chatsUi: UiState<BrowseData>,
    account: Account,
    destination: Destination,
) = browseDestinationPage(state, chats, rememberUpdatedState(chatsUi), rememberUpdatedState(account), destination)

/** The in-app support ask, shown when the native nudge is clicked; finished asks are recorded. */
@Composable
internal fun SupportAskHost(state: ShellState) {
    val open by SupportReminder.openRequested.collectAsState()
    val scope = rememberCoroutineScope()
    LaunchedEffect(state) { SupportReminder.finished.collect(SupportAskCollector(this, state.settings)) }
    // An answer finishes the ask: it is recorded, and the ask closes with its key. Close leaves it unanswered.
    fun answer(record: suspend (SettingsStore) -> Unit = {}) = { scope.launch { record(state.settings) }; SupportReminder.close("nudge") }
    if (open) SupportPopup(
        "nudge", onSupporter = answer(::recordSupporter), onNever = answer(::neverAskSupport), onCoffee = answer(),
        onDismiss = { SupportReminder.close(null) },
    )
}
