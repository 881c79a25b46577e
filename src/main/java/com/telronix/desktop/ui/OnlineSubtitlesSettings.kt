/*
 * Builds the settings rows for online subtitles: the account row, the machine-subtitle toggle, the
 * Subdl key, the mSone status and the online cache. Each row reads the account state flow, so
 * every change to the account redraws the group. Clicking a row only sets a remembered flag, and
 * that flag then shows the matching dialog. Each dialog turns its flag off through its close or
 * cancel callback. Disk work for the cache runs on Dispatchers.IO, and sign-in, sign-out and mSone
 * checks run in coroutines from the composable's scope.
 */
package com.telronix.desktop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.telronix.i18n.Translator
import com.telronix.online.MsoneState
import com.telronix.online.OnlineStatus
import com.telronix.online.OnlineSubtitles
import com.telronix.online.OnlineWords
import com.telronix.ui.components.TmAlertDialog
import com.telronix.ui.components.rememberToast
import com.telronix.ui.i18n.LocalStrings
import com.telronix.ui.icons.TmIcons
import com.telronix.ui.theme.Tone
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The online subtitles settings group. Shows nothing when online subtitles
 * are not part of this build.
 */
@Composable
fun OnlineSubtitlesGroup() {
    val s = LocalStrings.current
    // With no online provider, or with online subtitles left out of the build, the whole group is
    // skipped, including its header.
    val online = OnlineSubtitles.current ?: return
    if (!online.inBuild) return
    val account = online.account.collectAsState().value
    // The status is derived again from the collected account on every recomposition, so the row
    // below always matches the latest account value.
    val status = online.status(account)
    val scope = rememberCoroutineScope()
    val toast = rememberToast()

    // These flags show the dialogs. They are remembered, so they survive recomposition but reset
    // when the group leaves composition.
    val signingIn = remember { mutableStateOf(false) }
    val editingKey = remember { mutableStateOf(false) }
    val clearing = remember { mutableStateOf(false) }
    val signingOut = remember { mutableStateOf(false) }
    // Zero means both "not measured yet" and "empty", so the clear row stays disabled until the
    // measurement returns a positive size.
    val bytes = remember { mutableLongStateOf(0L) }

    // Size of the online cache, measured off the main thread.
    LaunchedEffect(Unit) {
        // The effect is keyed on Unit, so the size is measured once per entry into composition and
        // is not measured again when the account changes.
        bytes.longValue = withContext(Dispatchers.IO) { online.cacheBytes() }
    }

    Group(s.onlineTitle)

    when (status) {
        // The empty trailing lambda makes this a plain warning row with nothing to act on.
        OnlineStatus.NotInBuild, OnlineStatus.Unavailable -> Setting(
            s.onlineTitle, OnlineWords.status(status),
            icon = TmIcons.warning, iconTint = Tone.muted,
        ) {}
        // Signed-out, expired and free-quota-used states all offer sign-in. The signed-in states
        // below offer sign-out instead.
        OnlineStatus.SignedOut, is OnlineStatus.Expired, is OnlineStatus.FreeQuotaUsed -> {
            Action(
                s.onlineSignIn, OnlineWords.status(status), TmIcons.account,
                onClick = { signingIn.value = true }, value = s.onlineSignInButton, end = RowEnd.None,
            )
        }
        is OnlineStatus.SignedIn, is OnlineStatus.QuotaUsed -> {
            // A QuotaUsed status keeps the sign-out row but tints its icon with the caution tone.
            Action(
                s.onlineSignedIn(account.username), OnlineWords.quota(status),
                TmIcons.account,
                iconTint = if (status is OnlineStatus.QuotaUsed) Tone.caution
                else Color.Unspecified,
                onClick = { signingOut.value = true }, value = s.onlineSignOut, end = RowEnd.None,
            )
        }
    }

    // Whether machine-made subtitles are included.
    Toggle(
        s.onlineMachineToggle,
        if (account.includeMachine) s.onlineMachineOn else s.onlineMachineOff,
        account.includeMachine, icon = TmIcons.language,
        onChange = { on: Boolean -> online.includeMachine = on },
    )

    // Subdl API key.
    val keyDetail = when {
        // A blank key is checked before the refused flag, so a blank key that was also refused
        // shows as "none".
        account.subdlKey.isBlank() -> s.onlineSubdlNone
        account.subdlRefused -> s.onlineSubdlRefused
        else -> s.onlineSubdlSet
    }
    Action(
        s.onlineSubdl, keyDetail, TmIcons.lock, onClick = { editingKey.value = true },
    )

    // The mSone row reads the provider itself and decides on its own whether to appear.
    MsoneSetting()

    // Disk use of the online cache, with a confirmed clear.
    val hasCache = bytes.longValue > 0
    // For example, 0 bytes gives the "cache empty" text and a disabled row, while any positive
    // size shows the formatted size.
    val cacheDetail = if (hasCache) {
        s.onlineCacheDetail(Translator.messages.formatter.size(bytes.longValue))
    } else s.onlineCacheEmpty
    Action(
        s.onlineClearCache, cacheDetail, TmIcons.delete,
        enabled = hasCache, end = RowEnd.None,
        onClick = { clearing.value = true },
    )
    // The confirmation message formats the size measured earlier, not a new measurement.
    if (clearing.value) ConfirmDialog(
        title = s.confirmOnlineCacheTitle,
        message = s.confirmOnlineCacheMessage(Translator.messages.formatter.size(bytes.longValue)),
        ok = s.commonClear,
        onOk = {
            clearing.value = false
            scope.launch {
                // The flag is cleared before this coroutine starts, so the dialog closes at once.
                // After the IO clear, the size is set to zero directly rather than measured again.
                withContext(Dispatchers.IO) { online.clearCache() }
                bytes.longValue = 0L
                toast(s.onlineCacheEmpty)
            }
        },
        onCancel = { clearing.value = false },
    )

    // The current status text is shown as the message, and the dialog is marked non-destructive.
    if (signingOut.value) ConfirmDialog(
        title = s.onlineSignOut, message = OnlineWords.status(status),
        ok = s.onlineSignOut,
        onOk = {
            signingOut.value = false
            scope.launch { online.signOut() }
        },
        onCancel = { signingOut.value = false },
        destructive = false,
    )

    // Both dialogs keep their own field state, so reopening them starts from the stored values
    // again.
    if (signingIn.value) SignInDialog(onClose = { signingIn.value = false })
    if (editingKey.value) SubdlKeyDialog(onClose = { editingKey.value = false })
}

/**
 * The mSone status row, shown only when mSone is in the build and enabled on
 * the account.
 */
@Composable
private fun MsoneSetting() {
    val s = LocalStrings.current
    val online = OnlineSubtitles.current ?: return
    val account = online.account.collectAsState().value
    // The row appears only when mSone is in the build and the account marks it as shown.
    if (!online.msoneInBuild || !account.msoneShown) return

    val scope = rememberCoroutineScope()
    val toast = rememberToast()
    val checking = remember { mutableStateOf(false) }
    // The status is fetched once on entry. The row shows the result through the account flow, not
    // through this call's return value.
    LaunchedEffect(Unit) { online.msoneStatus() }
    val status = OnlineWords.msoneState(account.msoneState)
    val detail = when {
        checking.value -> s.msoneChecking
        // A non-blank message is joined to the state text with a single space, as in "<state>
        // <message>".
        account.msoneMessage.isNotBlank() -> "$status ${account.msoneMessage}"
        else -> status
    }
    Action(
        s.msoneTitle, detail, TmIcons.language,
        iconTint = if (account.msoneState == MsoneState.On) Color.Unspecified
        else Tone.muted,
        value = s.msoneCheckAgain, end = RowEnd.None,
        onClick = {
            checking.value = true
            scope.launch {
                // The toast reads online.account.value after the check finishes, because the
                // account captured at composition may already be out of date.
                online.msoneStatus(true)
                checking.value = false
                toast(OnlineWords.msoneState(online.account.value.msoneState))
            }
        },
        enabled = !checking.value,
    )
}

/**
 * Sign-in dialog for the online account, prefilled with the stored username.
 */
@Composable
fun SignInDialog(onClose: () -> Unit) {
    val s = LocalStrings.current
    val online = OnlineSubtitles.current ?: return
    val scope = rememberCoroutineScope()
    val toast = rememberToast()

    // The username is prefilled once from the store, and the password always starts empty.
    val username = remember { mutableStateOf(online.store.now.username) }
    val password = remember { mutableStateOf("") }
    val error = remember { mutableStateOf<String?>(null) }
    val busy = remember { mutableStateOf(false) }

    TmAlertDialog(
        onDismiss = onClose,
        confirm = {
            val canSubmit = !busy.value && username.value.isNotBlank() && password.value.isNotEmpty()
            TextButton(
                onClick = {
                    busy.value = true
                    error.value = null
                    scope.launch {
                        // signIn returns null on success or a message on failure. busy is cleared
                        // in both cases, and only success shows a toast and closes the dialog.
                        val problem = online.signIn(username.value, password.value)
                        busy.value = false
                        if (problem == null) {
                            toast(s.onlineSignedIn(username.value))
                            onClose()
                        } else {
                            error.value = problem
                        }
                    }
                },
                enabled = canSubmit,
            ) {
                // The confirm button's label changes while the request runs.
                Text(if (busy.value) s.onlineSigningIn else s.onlineSignInButton)
            }
        },
        dismiss = { TextButton(onClick = onClose) { Text(s.commonCancel) } },
        title = { Text(s.onlineSignIn) },
    ) {
        Column(Modifier.width(380.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(s.onlineSignInMessage)
            OutlinedTextField(
                value = username.value, onValueChange = { username.value = it },
                modifier = Modifier.fillMaxWidth(), label = { Text(s.onlineUsername) },
                singleLine = true,
            )
            // The transformation only masks what is shown; the field still holds the plain
            // password.
            OutlinedTextField(
                value = password.value, onValueChange = { password.value = it },
                modifier = Modifier.fillMaxWidth(), label = { Text(s.onlinePassword) },
                singleLine = true, visualTransformation = PasswordVisualTransformation(),
            )
            // The error appears only after a failed attempt and is cleared when the next attempt
            // starts.
            error.value?.let { Text(it, color = Tone.danger, style = MaterialTheme.typography.bodySmall) }
        }
    }
}

/** Dialog for editing the Subdl API key. */
@Composable
private fun SubdlKeyDialog(onClose: () -> Unit) {
    val s = LocalStrings.current
    val online = OnlineSubtitles.current ?: return
    val toast = rememberToast()
    // The key is read from the store once, when the dialog opens.
    val key = remember { mutableStateOf(online.store.now.subdlKey) }
    TmAlertDialog(
        onDismiss = onClose,
        confirm = {
            TextButton(onClick = {
                online.setSubdlKey(key.value)?.let { shown ->
                    toast(if (shown) s.msoneHiddenOn else s.msoneHiddenOff)
                }
                onClose()
            }) { Text(s.commonOk) }
        },
        dismiss = { TextButton(onClick = onClose) { Text(s.commonCancel) } },
        title = { Text(s.onlineSubdlTitle) },
    ) {
        Column(Modifier.width(380.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(s.onlineSubdlMessage)
            OutlinedTextField(
                value = key.value, onValueChange = { key.value = it },
                modifier = Modifier.fillMaxWidth(), label = { Text(s.onlineSubdl) },
                singleLine = true,
            )
        }
    }
}
