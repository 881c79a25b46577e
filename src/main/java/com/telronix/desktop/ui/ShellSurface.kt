package com.telronix.desktop.ui

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.SaveableStateHolder
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEvent
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.onPointerEvent
import com.telronix.data.Account
import com.telronix.desktop.player.PlayerKeyRoute
import com.telronix.ui.browse.BrowseData
import com.telronix.ui.browse.ChatListViewModel
import com.telronix.ui.components.UiState
import com.telronix.ui.theme.Tone
import kotlin.collections.emptyList

/**
 * Root surface of the desktop shell. Pointer presses go to [handlePointerEvent]; the content
 * is drawn by [renderShellContent].
 */
@OptIn(ExperimentalComposeUiApi::class)
@Composable
internal fun shellSurface(
  state: ShellState,
  player: @Composable (PlayRequest, () -> Unit) -> Unit,
  toasts: SnackbarHostState,
) {
  // Every pointer press anywhere on the shell is handed to the shell state; navigation keys show
  // the focus frame and presses hide it again.
  val onPressData: AwaitPointerEventScope.(PointerEvent) -> Unit = remember(state) {
    { event -> handlePointerEvent(state, this, event) }
  }
  val surfaceModifier = Modifier.fillMaxSize()
    .onPointerEvent(PointerEventType.Press, onEvent = onPressData)
    .trackFocusVisibility()
  // While the page lets video show behind it and something is playing, the surface stays
  // transparent; otherwise it paints the theme background.
  val videoBehindPage = LocalVideoBehindPage.current
  val pop = state.nowPlaying
  val revealsVideo = videoBehindPage && pop != null
  Surface(
    modifier = surfaceModifier,
    color = if (revealsVideo) Color.Transparent else Tone.background,
  ) {
    // While the focus frame is hidden, a focused card or row shows no focused ripple layer either.
    ProvideFocusVisibility { renderShellContent(state, player, toasts) }
  }
}

@Composable
private fun restartDesktopShell(
  state: ShellState,
  player: @Composable (PlayRequest, () -> Unit) -> Unit,
) {
  DesktopShell(state, player)
}

@Composable
private fun restartLockedSettings(
  state: ShellState,
  content: @Composable () -> Unit,
) {
  LockedSettings(state, content)
}

// Marks settings as unlocked; the entered value itself is not used.
private fun unlockSettings(
  state: ShellState,
  pin: String,
) {
  state.settingsUnlocked = true
}

@Composable
private fun restartLockedSettingsContent(
  state: ShellState,
  content: @Composable () -> Unit,
) {
  LockedSettings(state, content)
}

// Releases the chat list view model when the effect leaves the composition.
private fun DisposableEffectScope.chatsDisposeEffect(chats: ChatListViewModel): DisposableEffectResult =
  onDispose { chats.close() }

// Choosing chats is allowed only while neither setup is pending nor the gate is up.
private fun DisposableEffectScope.chooseChatsEffect(
  state: ShellState,
  gateUp: Boolean,
  setupPending: State<Boolean>,
): DisposableEffectResult {
  state.chooseChatsAllowed = !isSetupPending(setupPending) && !gateUp
  return onDispose { state.chooseChatsAllowed = true }
}

@Composable
private fun settingsPageContent(
  state: ShellState,
  chatsUi: State<UiState<BrowseData>>,
  account: State<Account>,
) {
  val appVersion = "1.28.4"
  val allChats = (chatsUiState(chatsUi) as? UiState.Content)?.value?.chats ?: emptyList()
  val settingsAsk = state.settingsAsk
  val onClose = remember(state) { { state.settingsAsk = null } }
  return SettingsPage(state, appVersion, allChats, currentAccount(account), settingsAsk, onClose)
}

@Composable
internal fun browseDestinationPage(
  state: ShellState,
  chats: ChatListViewModel,
  chatsUi: State<UiState<BrowseData>>,
  account: State<Account>,
  destination: Destination,
) {
  when (destination) {
    Destination.Home -> HomePage(state, chats)
    Destination.Chats -> ChatsPage(state, chats, false)
    Destination.Favourites -> ChatsPage(state, chats, true)
    Destination.History -> HistoryPage(state)
    Destination.Downloads -> DownloadsPage(state)
    Destination.Settings -> LockedSettings(state) { settingsPageContent(state, chatsUi, account) }
  }
}

// Publishes the page focus to PlayerKeyRoute while the effect is active.
internal fun DisposableEffectScope.pageFocusEffect(pageFocused: MutableState<Boolean>): DisposableEffectResult {
  PlayerKeyRoute.pageHasFocus = { isPageFocused(pageFocused) }
  return onDispose { PlayerKeyRoute.pageHasFocus = { false } }
}

internal fun onPageFocusChanged(
  pageFocused: MutableState<Boolean>,
  focusState: FocusState,
) {
  setPageFocused(pageFocused, focusState.hasFocus)
}

private fun drawBrowseContent(scope: ContentDrawScope) {
  // Draws nothing, so the wrapped content is not painted.
}

@Composable
private fun shownPageContent(
  shownPage: @Composable (Destination) -> Unit,
  state: ShellState,
) {
  return shownPage(state.pageDestination)
}

@Composable
internal fun browsePageContent(
  state: ShellState,
  pages: SaveableStateHolder,
  shownPage: @Composable (Destination) -> Unit,
) {
  val openChatSummary = state.openChat
  if (openChatSummary != null) {
    // An open chat shows its media grid in place of the page.
    MediaGridPage(state, openChatSummary)
  } else {
    // Saved state is kept per destination, keyed by its name, so returning to a page restores it.
    pages.SaveableStateProvider(state.pageDestination.name) {
      shownPageContent(shownPage, state)
    }
  }
}
