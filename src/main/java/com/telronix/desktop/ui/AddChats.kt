package com.telronix.desktop.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester

import com.telronix.ui.browse.AddChatsFed
import com.telronix.ui.browse.AddChatsRequest
import com.telronix.ui.browse.AddChatsState
import com.telronix.ui.browse.ChatListViewModel
import com.telronix.ui.browse.newAddChatsViewModel
import com.telronix.ui.nav.BackHandler
import com.telronix.ui.onboarding.holdsFocus

/**
 * The add-chats flow as a full-window take-over, not a centered dialog. It binds to
 * [AddChatsRequest] and covers the window controls while open. [AddChatsFed]'s dialog-framing
 * params fall back to their defaults.
 */
@Composable
fun AddChatsPage(state: ShellState, chats: ChatListViewModel) {
	val asked by AddChatsRequest.pending.collectAsState()
	// Reruns whenever the pending value changes; the page opens only when take() returns true.
	LaunchedEffect(asked) { if (AddChatsRequest.take()) AddChatsState.open = true }
	// Leaving composition clears open, so the flow is closed when the page returns.
	DisposableEffect(Unit) { onDispose { AddChatsState.open = false } }
	if (!AddChatsState.open) return
	// Reached only while open, so a closed page builds no feed model.
	val model = rememberViewModel(Unit) { state.settings.newAddChatsViewModel() }
	CoverWindowControls()
	// Back leaves as Cancel does.
	BackHandler { AddChatsState.open = false }
	// The page takes the keys while open (the search palette may open over it).
	val first = remember { FocusRequester() }
	Box(Modifier.fillMaxSize().focusRequester(first).holdsFocus(first) { state.paletteOpen }) {
		AddChatsFed(
			settings = state.settings,
			chats = chats,
			addChats = model,
			onDismiss = { AddChatsState.open = false },
			header = {},
		)
	}
}
