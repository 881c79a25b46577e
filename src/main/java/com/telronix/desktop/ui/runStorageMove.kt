package com.telronix.desktop.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.telronix.data.SettingsStore
import com.telronix.desktop.DesktopStorage
import com.telronix.desktop.DownloadIndex
import com.telronix.i18n.Messages

/**
 * Moves the downloads to the confirmed folder and reports the outcome. When adopt is set
 * and the move succeeded, the new location is scanned and any found files are reported.
 */
internal suspend fun runStorageMove(d: StorageDialog, settings: SettingsStore, toast: (String) -> Unit, s: Messages, busy: MutableState<String?>, refresh: MutableIntState) {
    // If d is not Confirm, the cast throws inside runCatching and is reported as a stopped move.
    val outcome = runCatching { DesktopStorage.relocation.move((d as StorageDialog.Confirm).root) }
    // Busy is cleared and the view refreshed whether the move succeeded or failed.
    busy.value = null
    refresh.intValue++
    outcome.onSuccess { toast(it.message) }
    outcome.onFailure { toast(s.storageMoveStopped(it.message ?: "")) }

    // No scan when adopt is off or the move failed.
    if (!(d as StorageDialog.Confirm).adopt || outcome.isFailure) return

    val found = DownloadIndex.scan(settings)
    if (found.isNotEmpty()) toast(s.storageAdoptFound(found.size))
}
