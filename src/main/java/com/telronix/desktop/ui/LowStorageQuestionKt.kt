/*
 * Shows any question pending in LowStorageQuestion as a confirm dialog. Confirming tries to turn
 * on low-storage mode and then answers yes. Dismissing answers no. Either answer clears the
 * pending question, so the dialog disappears.
 */
@file:JvmName("LowStorageQuestionKt")

package com.telronix.desktop.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import com.telronix.ui.i18n.LocalStrings
import kotlinx.coroutines.launch

@Composable
fun LowStorageQuestionHost(state: ShellState) {
    val ask by LowStorageQuestion.pending.collectAsState()
    // When no question is pending, the host draws nothing.
    val current = ask ?: return
    val s = LocalStrings.current
    val scope = rememberCoroutineScope()
    ConfirmDialog(
        title = s.settingsLowStorage,
        body = if (current.keep) {
            // keep is true only for questions raised by offer.
            s.mainLowStorageAskKeep(s.settingsLowStorage)
        } else {
            s.mainLowStorageAskPlay(s.settingsLowStorage)
        },
        confirm = s.mainLowStorageSwitchPlay,
        onConfirm = {
            scope.launch {
                // Best-effort: a failed write still answers the question.
                runCatching { state.settings.setLowStorageMode(true) }
                // This answer comes after the settings write, so a suspended ask resumes only
                // after the mode change has been attempted.
                LowStorageQuestion.answered(current, true)
                // With no one waiting on the answer, open the player here.
                if (current.answer == null) state.openPlayer(current.item, false)
            }
        },
        onDismiss = { LowStorageQuestion.answered(current, false) },
        detail = s.settingsLowStorageDetail,
        false,
        dismiss = s.mainLowStorageNotNow,
        confirmIsPrimary = true,
    )
}
