/*
 * Passes only the chat's id to state.settings.toggleFavorite and suspends until that call
 * finishes.
 */
package com.telronix.desktop.ui

import com.telronix.data.ChatSummary

suspend fun toggleChatFavorite(state: ShellState, chat: ChatSummary) = state.settings.toggleFavorite(chat.id)
