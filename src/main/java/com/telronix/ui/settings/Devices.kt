/*
 * Shows the account's Telegram sessions in a dialog, with the current one first, and lets the user
 * end one of the others or all of them. The list is read in a LaunchedEffect keyed on a counter.
 * Each end call that succeeds bumps the counter, so the effect runs again and the list is read
 * afresh. A failed call leaves the list as it is and shows the returned message above it. The open
 * flag in DevicesScreenState is snapshot state, so screens that read it recompose when it changes.
 */
package com.telronix.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.telronix.data.Td
import com.telronix.data.errorMessage
import com.telronix.data.valueOrNull
import com.telronix.ui.components.TmAlertDialog
import com.telronix.ui.i18n.LocalStrings
import com.telronix.ui.theme.Tone
import dev.g000sha256.tdl.dto.Session
import kotlinx.coroutines.launch

/** Whether the devices screen is shown; the Account row opens it. */
object DevicesScreenState {
    var open by mutableStateOf(false)
}

/**
 * The Telegram sessions of this account, this device first: each other one can be ended, or all
 * of them at once. The list is read again after each change.
 */
@Composable
fun DevicesScreen(onClose: () -> Unit) {
    val s = LocalStrings.current
    val scope = rememberCoroutineScope()
    // Null means the first read has not finished yet and shows the loading line. After any read it
    // is a list, empty if the read failed.
    var sessions by remember { mutableStateOf<List<Session>?>(null) }
    var error by remember { mutableStateOf("") }
    // Starts at 0, so the effect runs once on entry. Each increment reruns it.
    var reads by remember { mutableIntStateOf(0) }
    LaunchedEffect(reads) {
        val got = Td.client.getActiveSessions()
        // An empty string hides the error line.
        error = got.errorMessage.orEmpty()
        // Sorting descending on a Boolean puts true first. The sort is stable, so the other
        // sessions keep the order they arrived in.
        sessions = got.valueOrNull?.sessions?.sortedByDescending { it.isCurrent }.orEmpty()
    }
    // The call returns an error message, or null on success. Null triggers a fresh read, and a
    // message replaces the error text.
    val end: (suspend () -> String?) -> Unit = { call ->
        scope.launch { val failed = call(); if (failed != null) error = failed else reads++ }
    }
    // The "end others" button appears only when more than one session is listed. While loading,
    // the size counts as 0.
    TmAlertDialog(
        onDismiss = onClose,
        title = { Text(s.settingsDevices) },
        confirmButton = { TextButton(onClose) { Text(s.commonClose) } },
        dismissButton = if ((sessions?.size ?: 0) > 1) {
            { TextButton({ end { Td.client.terminateAllOtherSessions().errorMessage } }) { Text(s.devicesEndOthers) } }
        } else null,
    ) {
        Column(Modifier.widthIn(max = 520.dp).heightIn(max = 460.dp).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(12.dp)) {
            if (error.isNotEmpty()) Text(error, color = Tone.danger)
            if (sessions == null) Text(s.commonLoading, color = Tone.muted)
            sessions?.forEach { session ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text("${session.applicationName} ${session.applicationVersion}", color = Tone.text,
                            style = MaterialTheme.typography.bodyLarge)
                        // Blank parts are dropped so no separator is doubled. For example, a model
                        // and a location with a blank platform give "model · location". The
                        // current session gets the this-device label in front.
                        Text(
                            listOf(session.deviceModel, session.platform, session.location).filter(String::isNotBlank)
                                .joinToString(" · ").let { if (session.isCurrent) "${s.devicesThis} · $it" else it },
                            color = Tone.muted, style = MaterialTheme.typography.bodySmall,
                        )
                    }
                    // The current session has no end button.
                    if (!session.isCurrent) TextButton({ end { Td.client.terminateSession(session.id).errorMessage } }) { Text(s.devicesEnd) }
                }
            }
        }
    }
}
