package com.telronix.desktop.ui

import com.telronix.data.OfflineDownloads
import com.telronix.data.ResumeRecord
import com.telronix.i18n.Messages
import com.telronix.ui.browse.SeasonDownloadRequest

/**
 * Downloads the episodes of [request] for offline use and toasts the result.
 * Episodes already in [index] or with a busy offline download are passed over;
 * when nothing is left, the "already downloaded" message is shown instead.
 */
internal suspend fun downloadSeason(
    request: SeasonDownloadRequest,
    toast: (String) -> Unit,
    s: Messages,
    state: ShellState,
    index: Map<String, ResumeRecord>,
) {
    // Read once, so every episode is checked against the same snapshot of offline downloads.
    val active = OfflineDownloads.active.value
    val chosen = request.copies { item ->
        item.id in index ||
            active[item.fileId]?.busy == true
    }
    toast(
        if (chosen.isEmpty()) {
            s.browseAlreadyDownloaded
        } else {
            // This branch only runs with a non-empty list, so first() cannot throw. The chat title
            // is taken from the first chosen episode.
            downloadSelected(
                state.downloads,
                state.settings,
                chosen,
                state.chatTitleOf(chosen.first().chatId),
                index,
            )
        }
    )
}
