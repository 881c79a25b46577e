/*
 * Signs in with the credentials held in the given states: success shows a toast and closes, the
 * two failure results put a message in the error state, and the busy flag is cleared after any of
 * the three results.
 */
package com.telronix.desktop.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue

import com.telronix.i18n.Messages
import com.telronix.online.OnlineSubtitles
import com.telronix.online.OnlineWords

/** Tries the entered credentials against the online service and reports what came back. */
private suspend fun signInOnline(
    online: OnlineSubtitles,
    toast: (String) -> Unit,
    messages: Messages,
    onClose: () -> Unit,
    usernameDelegate: MutableState<String>,
    passwordDelegate: MutableState<String>,
    errorDelegate: MutableState<String>,
    busyDelegate: MutableState<Boolean>,
) {
    // Delegated reads take the current state values; the raw username goes to signIn, while the
    // toast shows it trimmed.
    val username by usernameDelegate
    val password by passwordDelegate
    when (val result = online.signIn(username, password)) {
        OnlineSubtitles.SignIn.Ok -> {
            toast(messages.onlineSignedIn(username.trim()))
            onClose()
        }

        OnlineSubtitles.SignIn.WrongPassword -> errorDelegate.value = messages.onlineWrongPassword
        is OnlineSubtitles.SignIn.Failed -> errorDelegate.value = OnlineWords.notice(result.notice)
    }
    busyDelegate.value = false
}
