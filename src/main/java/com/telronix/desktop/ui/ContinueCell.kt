package com.telronix.desktop.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import com.telronix.data.MediaItem
import com.telronix.data.ResumeRecord
import com.telronix.data.SettingsStore
import com.telronix.ui.browse.continueCardTitle
import com.telronix.ui.i18n.LocalStrings

// One resume entry on the home screen, drawn as a poster.
@Composable
internal fun ContinueCell(
    state: ShellState,
    record: ResumeRecord,
    art: Map<String, MediaItem>,
    titles: Map<Long, String>,
    onArtWanted: (ResumeRecord) -> Unit,
) {
    // This key ties together the art lookup and both effects, so a different chat or message
    // reruns them.
    val artKey = SettingsStore.progressKey(record.chatId, record.messageId)

    // Ask for the artwork of this record whenever its key changes.
    LaunchedEffect(artKey) { onArtWanted(record) }

    // Remember the record's chat title in the shell state.
    LaunchedEffect(artKey) { state.noteChatTitle(record.chatId, record.chatTitle) }

    // Use the loaded item if there is one, else one rebuilt from the record.
    val item = art[artKey] ?: remember(record) { record.toMediaItem() }
    // Without a stored chat title, fall back to the known titles by chat id.
    val chatTitle = record.chatTitle.ifEmpty { titles[record.chatId] ?: "" }

    val strings = LocalStrings.current
    // Recomputed when the item or the strings change.
    val title = remember(item, strings) { continueCardTitle(item, strings) }
    val facts = telegramFacts(chatTitle = chatTitle, item = item)
    // Keyed on state, item and chatTitle, so the click lambda is rebuilt only when what it plays
    // changes, not on every recomposition.
    val onClick = remember(state, item, chatTitle) {
        { refocus: () -> Unit -> state.play(item, chatTitle, refocus) }
    }

    // Progress comes from the record through the overlay, so progressFraction stays null.
    Poster(
        state = state,
        nav = null,
        index = 0,
        item = item,
        chatTitle = chatTitle,
        progressFraction = null,
        overlay = { ResumeProgressOverlay(record, item) },
        metaLine = facts,
        thirdLine = title,
        selectable = false,
        onClick = onClick,
    )
}
