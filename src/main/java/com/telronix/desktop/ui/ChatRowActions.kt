package com.telronix.desktop.ui

import com.telronix.data.ChatSummary

/**
 * Hooks for actions on a chat list card. null opts an action out of the row's
 * context menu.
 */
class ChatRowActions(
    /** Hide a chat; null suppresses the option. */
    val onHide: ((ChatSummary) -> Unit)? = null,
)
