/*
 * Holds the state helpers and appearance controls for the settings pages. Small top-level helpers
 * either read a Compose State or assign a MutableState, so callers pass the holder itself rather
 * than a snapshot of its value. Each appearance section shows the current value from the State it
 * was given. When the user makes a change, it launches a coroutine on the supplied scope to save
 * the choice through SettingsStore. The sections never write their State directly, so what they
 * display changes only when the State they were given changes.
 */
package com.telronix.desktop.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.unit.dp
import com.telronix.data.Accent
import com.telronix.data.AddedChoice
import com.telronix.data.AppLockSettings
import com.telronix.data.AppTypeface
import com.telronix.data.RestorePlan
import com.telronix.data.SettingsStore
import com.telronix.data.SupportReminder
import com.telronix.data.ThemeChoice
import com.telronix.data.UpdateState
import com.telronix.i18n.Messages
import com.telronix.ui.components.AccentSwatches
import com.telronix.ui.icons.TmIcons
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Getters like this read the holder's value at the moment of the call. Calling one during
 * composition subscribes that composition to later changes of the holder.
 */
private fun confirmValue(confirm: State<Confirm>): Confirm = confirm.value

/**
 * Setters assign .value, and that assignment makes every composition that read this holder
 * recompose.
 */
private fun setConfirm(confirm: MutableState<Confirm>, value: Confirm) {
    confirm.value = value
}

private fun addedValue(added: State<AddedChoice>): AddedChoice = added.value

private fun appLockValue(appLock: State<AppLockSettings>): AppLockSettings = appLock.value

private fun confirmSignOutValue(confirmSignOut: State<Boolean>): Boolean = confirmSignOut.value

private fun setConfirmSignOut(confirmSignOut: MutableState<Boolean>, value: Boolean) {
    confirmSignOut.value = value
}

private fun checkingValue(checking: State<Boolean>): Boolean = checking.value

private fun setChecking(checking: MutableState<Boolean>, value: Boolean) {
    checking.value = value
}

private fun restorePlanValue(restorePlan: State<RestorePlan>): RestorePlan = restorePlan.value

private fun setRestorePlan(restorePlan: MutableState<RestorePlan>, value: RestorePlan) {
    restorePlan.value = value
}

private fun notifyUpdatesValue(notifyUpdates: State<Boolean>): Boolean = notifyUpdates.value

private fun testVersionsValue(testVersions: State<Boolean>): Boolean = testVersions.value

private fun askTestVersionsValue(askTestVersions: State<Boolean>): Boolean = askTestVersions.value

private fun setAskTestVersions(askTestVersions: MutableState<Boolean>, value: Boolean) {
    askTestVersions.value = value
}

private fun updateStateValue(updateState: State<UpdateState>): UpdateState = updateState.value

private fun developerOptionsValue(developerOptions: State<Boolean>): Boolean = developerOptions.value

/**
 * Reads the current support-reminder counters from the holder passed in.
 */
private fun supportCountersValue(supportCounters: State<SupportReminder.Counters>): SupportReminder.Counters =
    supportCounters.value

private fun supportingValue(supporting: State<Boolean>): Boolean = supporting.value

private fun setSupporting(supporting: MutableState<Boolean>, value: Boolean) {
    supporting.value = value
}

private fun whatsNewValue(whatsNew: State<Boolean>): Boolean = whatsNew.value

private fun setWhatsNew(whatsNew: MutableState<Boolean>, value: Boolean) {
    whatsNew.value = value
}

private fun reportingValue(reporting: State<Boolean>): Boolean = reporting.value

private fun setReporting(reporting: MutableState<Boolean>, value: Boolean) {
    reporting.value = value
}

private fun proxyOnValue(proxyOn: State<Boolean>): Boolean = proxyOn.value

private fun crashReportsValue(crashReports: State<Boolean>): Boolean = crashReports.value

/**
 * Returns the same kind of counters as supportCountersValue, read from whichever holder the caller
 * passes.
 */
private fun notificationCounters(supportCounters: State<SupportReminder.Counters>): SupportReminder.Counters =
    supportCounters.value

private fun onValue(on: State<Boolean>): Boolean = on.value

/**
 * Marked composable so composable code can call it, though it only returns the typeface's label.
 */
@Composable
internal fun appTypefaceLabel(typeface: AppTypeface): String = typeface.label

@Composable
internal fun appearanceThemeSection(
    scope: CoroutineScope,
    settings: SettingsStore,
    theme: State<ThemeChoice>,
) {
    // Offers every ThemeChoice entry in declaration order and marks the one currently held in
    // theme. A pick is saved in a new coroutine, so the marked segment moves only after the theme
    // State changes.
    Segments(
        choices = ThemeChoice.entries,
        selected = theme.value,
        label = { it.label },
    ) { picked -> scope.launch { settings.setThemeChoice(picked) } }
}

@Composable
internal fun appearancePureBlackSection(
    s: Messages,
    scope: CoroutineScope,
    settings: SettingsStore,
    pureBlack: State<Boolean>,
) {
    // The checked state comes from pureBlack. Toggling calls setBlackMode in a launched coroutine
    // rather than assigning pureBlack.
    Toggle(
        title = s.settingsPureBlack,
        detail = s.themeBlackDetail,
        checked = pureBlack.value,
        icon = TmIcons.PureBlack,
    ) { on -> scope.launch { settings.setBlackMode(on) } }
}

@Composable
internal fun appearanceAccentSection(
    scope: CoroutineScope,
    settings: SettingsStore,
    accentState: State<Accent>,
    customAccentState: State<Int?>,
) {
    // Preset accents and custom colours are saved through two separate SettingsStore calls.
    // customAccentState may hold null, which is passed on unchanged as customArgb.
    AccentSwatches(
        accent = accentState.value,
        onAccentChange = { picked -> scope.launch { settings.setAccent(picked) } },
        size = 26.dp,
        customArgb = customAccentState.value,
        onCustomPick = { argb -> scope.launch { settings.setCustomAccent(argb) } },
    )
}
