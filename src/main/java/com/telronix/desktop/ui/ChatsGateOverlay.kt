package com.telronix.desktop.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.telronix.ui.browse.AddChatsFed
import com.telronix.ui.browse.AddChatsViewModel
import com.telronix.ui.browse.ChatListViewModel
import com.telronix.ui.browse.newAddChatsViewModel
import com.telronix.ui.theme.Tone

/// Gate overlay: shows a progress indicator while waiting, otherwise
/// reuses the shared Add-Chats flow.
@Composable
internal fun ChatsGateOverlay(
  state: ShellState,
  chats: ChatListViewModel,
  waiting: Boolean,
) {
  if (waiting) {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
      CircularProgressIndicator(color = Tone.accent)
    }
    // Returning early means no Add-Chats view model is created while waiting; it is first made
    // once waiting turns false.
    return
  }
  // The view model lives in its own store, kept for the lifetime of this composition.
  val addChats = rememberViewModel<AddChatsViewModel>(Unit) {
    newAddChatsViewModel(state.settings)
  }
  // Account switching and the header get empty lambdas, so both do nothing inside the gate.
  AddChatsFed(
    settings = state.settings,
    chats = chats,
    addChats = addChats,
    onSwitchAccount = {},
    header = {},
    isGate = true,
  )
}
