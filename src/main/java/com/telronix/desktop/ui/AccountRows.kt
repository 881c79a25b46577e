/*
 * Builds the account settings list as composable rows driven by the stored app-lock settings. Lock
 * settings are read as Compose state, so a stored change recomposes the rows and can swap which
 * ones appear. Toggle writes go back to the settings store in coroutines. PIN work is handed to
 * the caller through a flow value instead of being done here, and sign-out confirmation is held in
 * local state.
 */
package com.telronix.desktop.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import com.telronix.data.AppLockSession
import com.telronix.data.AppLockSettings
import com.telronix.ui.i18n.LocalStrings
import com.telronix.ui.icons.TmIcons
import com.telronix.ui.lock.AppLockWords
import com.telronix.ui.settings.DevicesScreenState
import com.telronix.ui.theme.Tone
import kotlinx.coroutines.launch

/**
 * Account section: the app lock rows first — set a PIN when none exists, otherwise
 * change PIN and the lock-on-open toggle — then the kids-area toggle, the
 * allowed-chats row, remove PIN once a PIN exists, and a muted forgot-PIN note.
 * Then the signed-in group with devices and sign-out, which asks for confirmation
 * in a dialog.
 *
 * [onPin] opens the PIN sheet for the given flow; [onKidsChats] opens the
 * allowed-chats picker.
 */
 @Composable
 fun AccountRows(
        state: ShellState,
        onPin: (DesktopPinFlow) -> Unit,
        onKidsChats: () -> Unit,
    ) {
        val s = LocalStrings.current
        val settings = state.settings
        // This scope belongs to the composition, so setting writes started from it are cancelled
        // if these rows leave composition.
        val scope = rememberCoroutineScope()
        // Until the settings flow emits, the rows render from a default AppLockSettings().
        val appLock by settings.appLock.collectAsState(AppLockSettings())
        // The flag is remembered so it survives recomposition; the sign-out button sets it and the
        // dialog's dismiss callback clears it.
        val confirmSignOut = remember { mutableStateOf(false) }

        // App-lock section — set/change/remove PIN, lock-on-open, kids area,
        // allowed chats and the forgot-PIN note.
        Group(s.lockTitle)
        // With no PIN only Set PIN shows here; once a PIN exists, Change PIN and the lock-on-open
        // toggle replace it.
        if (!appLock.pinSet) {
            Action(
                title = s.lockSetPin,
                detail = s.lockSetPinDetail,
                icon = TmIcons.lock,
                onClick = { onPin(DesktopPinFlow.Set) },
            )
        } else {
            // A change starts in the ChangeCheck flow rather than Set.
            Action(
                title = s.lockChangePin,
                detail = s.lockChangePinDetail,
                icon = TmIcons.lock,
                onClick = { onPin(DesktopPinFlow.ChangeCheck) },
            )
            Toggle(
                title = s.lockOnOpen,
                detail = s.lockOnOpenDetail,
                checked = appLock.onOpen,
                onChange = { on ->
                    // Whoever turns it on is already in, so this run stays open; the next one asks.
                    if (on) AppLockSession.unlock()
                    scope.launch { settings.setPinOnOpen(on) }
                },
                icon = TmIcons.visibilityOff,
            )
        }
        // The kids write is launched and not awaited, and the check below reads the appLock
        // captured at this composition. Turning kids on with no PIN saves the flag and also opens
        // the Set flow.
        Toggle(
            title = s.lockKids,
            detail = AppLockWords.kidsDetail(appLock),
            checked = appLock.kids,
            onChange = { on ->
                scope.launch { settings.setKidsMode(on) }
                // Kids area needs a PIN behind it — prompt to set one.
                if (on && !appLock.pinSet) onPin(DesktopPinFlow.SetForKids)
            },
            icon = TmIcons.group,
        )
        // allowed chats — submenu.
        Action(
            title = s.lockAllowedChats,
            detail = s.lockAllowedChatsDetail(appLock.kidsChats.size),
            icon = TmIcons.list,
            onClick = { onKidsChats() },
        )
        // Paired with the branch above, so with no PIN the list is Set PIN, kids, allowed chats
        // and the note.
        if (appLock.pinSet) {
            Action(
                title = s.lockRemovePin,
                detail = s.lockRemovePinDetail,
                icon = TmIcons.close,
                onClick = { onPin(DesktopPinFlow.Remove) },
            )
        }
        // The note is bare text, not a row, so it is padded by SETTING_INSET itself.
        Text(
            s.lockForgot,
            Modifier.padding(horizontal = SETTING_INSET),
            color = Tone.muted,
            style = MaterialTheme.typography.bodySmall,
        )

        Group(s.settingsAccountSignedIn)
        // Device management opens the devices screen.
        Action(s.settingsDevices, s.settingsDevicesDetail, TmIcons.phone) {
            // The screen opens by setting DevicesScreenState.open, not through a callback
            // parameter.
            DevicesScreenState.open = true
        }
        SignOutButton(s.settingsSignOut) { confirmSignOut.value = true }
        // The dialog stays composed only while the flag is true, so its callback hides it on the
        // next recomposition.
        if (confirmSignOut.value) SignOutDialog(state) { confirmSignOut.value = false }
    }
