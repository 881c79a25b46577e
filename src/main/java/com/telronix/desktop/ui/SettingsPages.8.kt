/*
 * Helpers for the settings pages that turn UI events (segment picks, steppers, switches and
 * confirm dialogs) into settings writes. Each handler launches a suspend save on the caller's
 * CoroutineScope, so the callback returns at once and the write runs afterwards. Modal flows go
 * through MutableState: a handler fills the state to show a dialog, and the confirm path clears it
 * before acting. State parameters are read at the moment of the event, not when the launched save
 * runs.
 */
package com.telronix.desktop.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.telronix.data.AppLockSession
import com.telronix.data.BackupService
import com.telronix.data.Notice
import com.telronix.data.RestorePlan
import com.telronix.data.SettingsStore
import com.telronix.data.UpdateScheduler
import com.telronix.i18n.Messages
import com.telronix.player.TouchPrefs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Shows the hold-speed choices from TouchPrefs.HOLD_CHOICES and marks touchPrefs' current
 * holdSpeed as selected. A pick only launches the save, so the highlighted segment comes from
 * touchPrefs rather than from the click itself.
 */
@Composable
private fun mouseHoldContent(
    scope: CoroutineScope,
    settings: SettingsStore,
    touchPrefs: State<TouchPrefs>,
) {
    Segments(
        options = TouchPrefs.HOLD_CHOICES,
        selected = touchPrefs.value.holdSpeed,
        label = { TouchPrefs.holdLabel(it) },
    ) { value -> scope.launch { saveHoldSpeed(settings, value) } }
}

// Writes the mouse switch straight into the desktop prefs.
private fun applyMouseOption(
    state: ShellState,
    on: Boolean,
) = state.extras.prefs.update { it.copy(hideCursorWhenIdle = on) }

/**
 * The step helpers are given both the min and the max state, read when the click lands, so each
 * step can see the other bound.
 */
@Composable
private fun libraryMinStepperContent(
    scope: CoroutineScope,
    settings: SettingsStore,
    minSize: State<Int>,
    maxSize: State<Int>,
) {
    Stepper(
        onMinus = { scope.launch { applyMinStepDown(settings, minSize, maxSize) } },
        onPlus = { scope.launch { applyMinStepUp(settings, minSize, maxSize) } },
    )
}

/**
 * The parameters take max first and then min, and are passed on in that order to applyMaxStepDown
 * and applyMaxStepUp, so swapping them would hand over the wrong bound.
 */
@Composable
private fun libraryMaxStepperContent(
    scope: CoroutineScope,
    settings: SettingsStore,
    maxSize: State<Int>,
    minSize: State<Int>,
) {
    Stepper(
        onMinus = { scope.launch { applyMaxStepDown(settings, maxSize, minSize) } },
        onPlus = { scope.launch { applyMaxStepUp(settings, maxSize, minSize) } },
    )
}

// The three toggles all persist the same way.
private fun persistLibraryOption4(scope: CoroutineScope, settings: SettingsStore, on: Boolean) {
    scope.launch { saveLibraryOption4(settings, on) }
}

private fun persistLibraryOption6(scope: CoroutineScope, settings: SettingsStore, on: Boolean) {
    scope.launch { saveLibraryOption6(settings, on) }
}

private fun persistLibraryOption7(scope: CoroutineScope, settings: SettingsStore, on: Boolean) {
    scope.launch { saveLibraryOption7(settings, on) }
}

// Asks before clearing favourites; the clear only runs once confirmed.
private fun confirmFavouritesClear(
    s: Messages, favourites: Set<String>, scope: CoroutineScope, settings: SettingsStore,
    toast: (String) -> Unit, allowedChats: State<Set<String>>, confirm: MutableState<Confirm?>,
) {
    // The favourites set is captured now, and the action closes over that snapshot. A later
    // confirm clears the set the message counted: a message built for 3 favourites clears those 3.
    confirm.value = Confirm(
        title = s.settingsFavouritesClearTitle,
        message = s.settingsFavouritesClearMessage(favourites.size),
        detail = s.settingsFavouritesClearDetail,
        action = {
            scope.launch { clearFavourites(favourites, settings, toast, s, allowedChats) }
        },
    )
}

private fun browseHistoryClearedText(s: Messages, count: Int): String =
    s.browseHistoryCleared

// Closes the dialog, then runs the confirmed action.
private fun runConfirmAction(asked: Confirm, confirm: MutableState<Confirm?>) {
    // Clearing first hides the dialog even if action() throws. It also lets the action post a new
    // Confirm without that one being wiped afterwards.
    confirm.value = null
    asked.action()
}

// Turning the lock on unlocks the current session before the switch is persisted.
private fun setAccountOption6(scope: CoroutineScope, settings: SettingsStore, on: Boolean) {
    // The unlock runs synchronously before the launch, so the session is already unlocked while
    // the save is still pending.
    if (on) AppLockSession.unlock()
    scope.launch { saveAccountOption6(settings, on) }
}

// Without a PIN, either direction routes to the PIN flow for kids chats. With a
// PIN, turning it off persists at once; turning it on persists and opens the
// kids chats setup when none are picked yet.
private fun onAccountKidsToggle(
    onPin: (DesktopPinFlow) -> Unit,
    scope: CoroutineScope,
    onKidsChats: () -> Unit,
    appLock: State<AppLockSettings>,
    settings: SettingsStore,
    on: Boolean,
) {
    when {
        // The pinSet check comes first, so without a PIN the requested on value is ignored and
        // nothing is saved here.
        !appLock.value.pinSet -> onPin(DesktopPinFlow.SetForKids)
        !on -> { // turning off
            scope.launch { disableKidsChats(settings) }
        }
        else -> { // turning on: persist now; open the setup if no chats picked yet
            scope.launch { enableKidsChats(settings) }
            // kidsChats is read now, before the launched enable has run, so this check sees the
            // state from before this toggle.
            if (appLock.value.kidsChats.isEmpty()) onKidsChats()
        }
    }
}

private fun startUpdateCheck(
    scope: CoroutineScope,
    checking: MutableState<Boolean>,
    updates: UpdateScheduler,
    state: ShellState,
    toast: (String) -> Unit,
    s: Messages,
    version: String,
) {
    // The flag is set synchronously so progress can show at once, and checkForUpdates receives the
    // same state.
    checking.value = true
    scope.launch { checkForUpdates(updates, state, toast, s, version, checking) }
}

private fun persistAboutOption5(scope: CoroutineScope, settings: SettingsStore, on: Boolean) {
    scope.launch { saveAboutOption5(settings, on) }
}

// Test Versions is the odd toggle out: turning it OFF is immediate, but
// turning it ON goes through a confirm modal first.
private fun setAboutOption6(scope: CoroutineScope, settings: SettingsStore, askTestVersions: MutableState<Boolean>, on: Boolean) {
    // Only the off path calls saveAboutOption6, which takes no flag. The on path just raises the
    // modal and persists nothing here.
    if (on) askTestVersions.value = true
    else scope.launch { saveAboutOption6(settings) }
}

// Closes the Test Versions modal, then persists through the settings store.
private fun dismissTestVersions(scope: CoroutineScope, askTestVersions: MutableState<Boolean>, settings: SettingsStore) {
    // The modal is hidden before the save launches, so it closes even while the save is pending.
    askTestVersions.value = false
    scope.launch { saveAboutOption7(settings) }
}

private fun applyRestorePlanFromAbout(scope: CoroutineScope, restorePlan: MutableState<RestorePlan?>, toast: (String) -> Unit, s: Messages, backups: BackupService, plan: RestorePlan) {
    // The plan arrives as a parameter, so clearing restorePlan first does not lose it, and the
    // restore runs with this plan.
    restorePlan.value = null
    scope.launch { restoreBackup(toast, s, backups, plan) }
}

private fun persistAboutOption15(scope: CoroutineScope, settings: SettingsStore, on: Boolean) {
    scope.launch { saveAboutOption15(settings, on) }
}

// Persists one notification switch.
private fun notificationStepChanged(scope: CoroutineScope, settings: SettingsStore, notice: Notice, next: Boolean) {
    // Every flip starts its own launch, so quick flips produce separate saves for the same notice.
    scope.launch { saveNoticeStep(settings, notice, next) }
}
