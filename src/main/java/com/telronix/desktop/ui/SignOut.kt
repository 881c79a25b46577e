package com.telronix.desktop.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import com.telronix.data.StorageRelocationPlan
import com.telronix.data.Td
import com.telronix.desktop.DesktopCrashReports
import com.telronix.desktop.DesktopPaths
import com.telronix.ui.browse.BrowseSection
import com.telronix.ui.browse.BrowseTab
import com.telronix.ui.i18n.LocalStrings
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/** Upper bound for clearing the media cache during sign-out. */
private const val CLEAR_CACHE_MS = 5000L

/**
 * "Sign out" confirmation. Logs out and resets the local settings, optionally also deleting
 * the downloaded library — a checkbox, default OFF, that shows how much data it would
 * remove when that size is known.
 */
@Composable
fun SignOutDialog(
    state: ShellState,
    onDismiss: () -> Unit,
) {
    val s = LocalStrings.current
    val settings = state.settings
    val defaultOn = false
    val delete = remember { mutableStateOf(defaultOn) }
    // Size of the downloads, computed off the UI thread; -1 until known.
    val size =
        androidx.compose.runtime.remember {
            androidx.compose.runtime
                .mutableLongStateOf(-1L)
        }
    // Unit as the key makes this run once while the dialog is shown.
    androidx.compose.runtime.LaunchedEffect(Unit) {
        val total =
            withContext(kotlinx.coroutines.Dispatchers.IO) {
                // A failed read counts as no downloads instead of failing the size computation.
                val records = runCatching { settings.downloadsNow() }.getOrDefault(emptyList())
                com.telronix.desktop.DownloadIndex
                    .bytesOnDisk(records)
            }
        size.longValue = total
    }
    ConfirmDialog(
        title = s.signoutTitle,
        message = s.signoutBody(DesktopPaths.downloadsDir.path),
        confirmLabel = s.signoutConfirm,
        onConfirm = {
            onDismiss()
            val doDelete = delete.value
            // Background: clearing caches and stopping the client must not block the UI.
            com.telronix.platform.Background.scope.launch {
                // Local data is reset before Td.logOut is called.
                signOut(settings, doDelete, watched = state.watched, state.bookmarks)
                // Back on the Main dispatcher: show Chats at its root so nothing points
                // into the signed-out library.
                withContext(kotlinx.coroutines.Dispatchers.Main) {
                    state.showChats(BrowseSection.of(BrowseTab.Chats))
                }
                com.telronix.data.Td
                    .logOut()
            }
        },
        onDismiss = onDismiss,
        extra = {
            androidx.compose.foundation.layout.Row(verticalAlignment = androidx.compose.ui.Alignment.CenterVertically) {
                androidx.compose.material3.Checkbox(
                    checked = delete.value,
                    onCheckedChange = { delete.value = it },
                )
                androidx.compose.material3.Text(
                    if (size.longValue > 0) {
                        s.commonWithDetail(s.signoutDeleteDownloads, StorageRelocationPlan.size(size.longValue))
                    } else {
                        s.signoutDeleteDownloads
                    },
                )
            }
        },
    )
}

/**
 * The logout side effects: optionally delete the local downloads, drop the media cache,
 * stop crash reporting, reset the settings, then clear watch history and bookmarks.
 * Each step is attempted even if an earlier one fails.
 */
internal suspend fun signOut(
    settings: com.telronix.data.SettingsStore,
    deleteDownloads: Boolean,
    // The watch-progress store to clear; null leaves it untouched.
    watched: com.telronix.data.WatchedStore? = null,
    // The bookmark store to clear; null leaves it untouched.
    bookmarks: com.telronix.data.BookmarkStore? = null,
) {
    // Read the download records before anything is deleted or reset, so the list is taken before
    // the settings are cleared. If reading fails, the list is empty and no files are deleted.
    val records = runCatching { settings.downloadsNow() }.getOrDefault(emptyList())
    if (deleteDownloads) {
        // Each record gets its own runCatching, so one failed deletion does not stop the remaining
        // ones.
        records.forEach { runCatching { com.telronix.desktop.DownloadIndex.delete(settings, it) } }
    }
    // A timeout returns null instead of throwing, so the later steps start after at most 5000 ms.
    runCatching { withTimeoutOrNull(CLEAR_CACHE_MS) { Td.clearMediaCache() } }
    runCatching { DesktopCrashReports.stop() }
    runCatching { DesktopCrashReports.discardPending() }
    // The downloads index is kept only when the files stay, so kept downloads remain listed.
    runCatching { settings.clearEverything(keepDownloadsIndex = !deleteDownloads) }
    // Cleared after the settings reset.
    watched?.let {
        runCatching { it.clear() }
        // The Watch Later set is cleared along with the watch progress.
        runCatching { it.watchLater.clear() }
    }
    bookmarks?.let { runCatching { it.clear() } }
}
