package com.telronix.desktop.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import com.telronix.data.SettingsStore
import com.telronix.desktop.DesktopCrashReports
import com.telronix.platform.Background
import com.telronix.ui.i18n.localStrings

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * The opt-in crash-upload question, bound to [DesktopCrashReports]. A one-shot "send?" question,
 * shown while a report is pending.
 *
 * Checking the "always" checkbox and clicking Send turns crash reports on in [SettingsStore] and
 * starts [DesktopCrashReports] before the pending report is sent. "No thanks" only discards the
 * pending report.
 *
 * Checking the box alone persists nothing; the pref is written only when Send is clicked.
 */
@Composable
fun CrashQuestionHost(settings: SettingsStore) {
    val asking by DesktopCrashReports.pending.collectAsState()
    // Nothing is shown unless a report is pending.
    if (!asking) return

    val onSend: (Boolean) -> Unit = remember(settings) {
        { always: Boolean ->
            Background.scope.launch(Dispatchers.IO) {
                if (always) {
                    runCatching { settings.setCrashReports(true) }
                    // Each step is wrapped on its own, so a failure writing the pref or starting
                    // reports still lets the pending report be sent below.
                    runCatching { DesktopCrashReports.start(true) }
                }
                runCatching { DesktopCrashReports.sendPending() }
            }
        }
    }
    val onDismiss = remember { { DesktopCrashReports.discardPending() } }
    CrashQuestion(onSend = onSend, onDismiss = onDismiss)
}

@Composable fun CrashQuestion(onSend: (always: Boolean) -> Unit, onDismiss: () -> Unit) {
    val s = localStrings.current
    var always by remember { mutableStateOf(false) }
    // The confirm lambda reads `always` when Send is clicked, so it passes the checkbox's current
    // state rather than its state when the lambda was remembered.
    ConfirmDialog(
        s.mainCrashTitle, s.mainCrashMessage, s.mainCrashSend, remember(onSend) { { onSend(always) } }, onDismiss,
        detail = s.mainCrashDetailDesktop,
        warn = false,
        dismissText = s.mainCrashDontSend,
        extra = {
            Row(
                modifier = Modifier.fillMaxWidth().clickable { always = !always },
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // With no handler, the checkbox only shows state; the clickable Row does the
                // toggling, so one click flips `always` exactly once.
                Checkbox(checked = always, onCheckedChange = null)
                Text(s.mainCrashAlways)
            }
            // Log actions, see [SendLogsActions].
            SendLogsActions()
        },
        wide = true,
    )
}
