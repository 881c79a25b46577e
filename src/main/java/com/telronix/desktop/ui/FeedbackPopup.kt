package com.telronix.desktop.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.unit.dp
import com.telronix.data.BackupService
import com.telronix.data.FeedbackFacts
import com.telronix.data.RestorePlan
import com.telronix.desktop.os.OpenExternal
import com.telronix.i18n.L
import com.telronix.i18n.Messages
import com.telronix.ui.components.TmAlertDialog
import com.telronix.ui.components.rememberToast
import com.telronix.ui.i18n.LocalStrings
import com.telronix.ui.theme.Tone
import kotlinx.coroutines.launch

/** What a problem report and a saved log start with: this build and the system it runs on. */
internal fun desktopFeedbackFacts(): FeedbackFacts = FeedbackFacts(
    listOfNotNull(
        "App" to "TelroNix 1.28.4",
        "System" to "${System.getProperty("os.name")} ${System.getProperty("os.version")} (${System.getProperty("os.arch")})",
        "Java" to System.getProperty("java.version").orEmpty(),
        System.getenv("XDG_CURRENT_DESKTOP")?.let { "Desktop" to it },
        "Language" to L.tag,
    ),
)

/**
 * "Report a problem": the issue page as a link and a QR code for a phone, with a button that
 * saves the logs to attach.
 */
@Composable
fun FeedbackPopup(onDismiss: () -> Unit) {
    val s = LocalStrings.current
    val url = remember { SendLogs.issueUrl() }
    val qr by produceState<ImageBitmap?>(null, url) { value = runCatching { feedbackQrBitmap(url) }.getOrNull() }
    TmAlertDialog(
        onDismiss = onDismiss,
        confirm = { TextButton(onClick = { OpenExternal.browse(url); onDismiss() }) { Text(s.commonOpen) } },
        dismiss = { TextButton(onClick = onDismiss) { Text(s.commonClose) } },
        title = { Text(s.settingsReportProblem) },
        message = { Text(s.settingsReportProblemDetail, color = Tone.Muted) },
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(8.dp)) {
            qr?.let { Image(it, contentDescription = null, modifier = Modifier.size(200.dp)) }
            SendLogsActions()
        }
    }
}

/** The log actions offered beside a failure: save the logs to Downloads and show them. */
@Composable
fun SendLogsActions() {
    val s = LocalStrings.current
    val toast = rememberToast()
    val scope = rememberCoroutineScope()
    var saving by remember { mutableStateOf(false) }
    Row(verticalAlignment = Alignment.CenterVertically) {
        TextButton(
            enabled = !saving,
            onClick = {
                saving = true
                scope.launch {
                    try { saveAndRevealLogs(toast) } finally { saving = false }
                }
            },
        ) { Text(s.logsSave, style = MaterialTheme.typography.labelLarge) }
    }
}

/** Back up to a file picked in a save dialog (About's Back up row). */
internal suspend fun BackupService.backUp(s: Messages, toast: (String) -> Unit) = pickAndSaveBackup(s, this, toast)

/** Pick a backup file and hand its plan to [onPicked] for confirming (About's Restore row). */
internal suspend fun BackupService.restore(s: Messages, toast: (String) -> Unit, onPicked: (RestorePlan) -> Unit) {
    val picked = mutableStateOf<RestorePlan?>(null)
    restoreFromPickedFile(s, toast, this, picked)
    picked.value?.let(onPicked)
}
