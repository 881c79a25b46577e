/*
 * Builds the About part of the settings screen as a single composable that emits groups of rows
 * one after another, with each group gated by a runtime flag. Several rows only set a remembered
 * flag or plan; the matching dialog or popup is drawn further down whenever that value is set, and
 * dismissing it clears the value. Writes to settings and update checks run as coroutines on the
 * composition scope. Settings flows are read with collectAsState, so every row shows its start
 * value until the first emission arrives.
 */
package com.telronix.desktop.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.telronix.data.BackupService
import com.telronix.data.BackupWords
import com.telronix.data.RestorePlan
import com.telronix.data.SupportReminder
import com.telronix.data.Td
import com.telronix.data.UpdateWords
import com.telronix.data.Updates
import com.telronix.data.release
import com.telronix.desktop.DesktopCrashReports
import com.telronix.desktop.os.OpenExternal
import com.telronix.online.OnlineMetadata
import com.telronix.ui.about.About
import com.telronix.ui.components.rememberToast
import com.telronix.ui.connect.ProxyScreenState
import com.telronix.ui.i18n.LocalStrings
import com.telronix.ui.icons.TmIcons
import com.telronix.ui.theme.Tone
import kotlinx.coroutines.launch

// The About section of the settings page: version and update rows, backup and restore,
// help links, and the support, what's-new and feedback popups.
@Composable
fun AboutRows(
    state: ShellState,
    version: String,
    onShowAbout: () -> Unit,
) {
    // Every label, detail and toast text comes from this strings object, so the whole section
    // follows the current locale.
    val s = LocalStrings.current
    val settings = state.settings
    val scope = rememberCoroutineScope()
    val toast = rememberToast()
    // The backup picked for restoring; non-null while its confirmation dialog is open.
    var restorePlan by remember { mutableStateOf<RestorePlan?>(null) }
    // The service is rebuilt only when settings, the watched store or the version changes. The
    // metadata store and bookmarks are read only at that moment and are not keys, so a later
    // change to either alone does not rebuild the service. If no online metadata is current, the
    // service gets a null store.
    val service = remember(settings, state.watched, version) {
        BackupService(settings, state.watched, OnlineMetadata.current?.store, version,
            bookmarks = state.bookmarks)
    }
    val updates = state.extras.updates

    // The start values keep notifications shown as on and test versions as off until the stored
    // value arrives.
    val notifyUpdates by settings.updateNotify.collectAsState(true)
    val testVersions by settings.updateTestVersions.collectAsState(false)
    // Set only when the user turns test versions on. Turning them off needs no confirmation; either
    // way the offer is re-decided at once.
    var askTestVersions by remember { mutableStateOf(false) }

    // A non-null release in this state adds the extra update row above the check button.
    val updateState by Updates.state.collectAsState()
    val developerOptions by settings.developerOptions.collectAsState(false)
    val supportCounters by settings.supportCounters
        .collectAsState(SupportReminder.Counters())
    // These three flags open the support, what's-new and feedback popups, which are drawn at the
    // end of the section.
    var supporting by remember { mutableStateOf(false) }
    var whatsNew by remember { mutableStateOf(false) }
    var reporting by remember { mutableStateOf(false) }

    // Hidden when no updater runs.
    if (updates != null) {
        Group(s.settingsVersion)
        // An offered release gets its own row that opens the update popup.
        updateState.release?.let { release ->
            Action(
                title = UpdateWords.settingsRow(release),
                detail = UpdateWords.youHave(version),
                icon = TmIcons.Refresh,
                iconTint = Tone.Caution,
                titleColor = Tone.Caution,
                onClick = { state.updatePopup = true },
            )
        }
        // This value is remembered inside the updates block, so it is dropped and reset to false
        // whenever that block leaves composition.
        val checking = remember { mutableStateOf(false) }
        // The installed version sits in the detail.
        Action(
            title = s.settingsCheckUpdates,
            detail = s.settingsAppVersion(version),
            icon = TmIcons.Refresh,
            value = if (checking.value) s.settingsChecking else null,
            end = RowEnd.None,
            enabled = !checking.value,
            onClick = {
                // Debounce: a second tap while one is in flight would just race it.
                if (!checking.value) {
                    // Set at once so the row disables and shows the checking subtitle; the check
                    // clears it, then opens the popup or toasts the failure or "up to date".
                    checking.value = true
                    scope.launch { checkForUpdates(updates, state, toast, s, version, checking) }
                }
            },
        )
        // The switch does not change its own state: it redraws once the written value comes back
        // through the collected flow.
        Toggle(
            title = s.settingsUpdateNotify,
            detail = s.settingsUpdateNotifyDetail,
            checked = notifyUpdates,
            icon = TmIcons.Bell,
            onChange = { scope.launch { settings.setUpdateNotify(it) } },
        )
        Toggle(
            title = s.settingsTestVersions,
            detail = if (testVersions) s.settingsTestVersionsOn else s.settingsTestVersionsOff,
            checked = testVersions,
            icon = TmIcons.Warning,
            onChange = { on ->
                if (on) askTestVersions = true
                else scope.launch { resetTestVersions(settings) }
            },
        )
    }

    // Placed outside the updates block, but only the test-versions toggle inside that block can
    // open it. Confirming closes the dialog first and then turns test versions on.
    if (askTestVersions) {
        ConfirmDialog(
            title = s.confirmTestVersionsTitle,
            message = s.confirmTestVersionsMessage,
            confirmLabel = s.confirmTurnOn,
            onConfirm = {
                askTestVersions = false
                scope.launch { enableTestVersions(settings) }
            },
            onDismiss = { askTestVersions = false },
            detail = s.confirmTestVersionsDetail,
            destructive = false,
        )
    }

    Group(s.backupSection)
    // The backup runs in a coroutine and reports its result through the toast.
    Action(
        title = s.backupBackUp,
        detail = s.backupBackUpDetail,
        icon = TmIcons.Download,
        onClick = { scope.launch { service.backUp(s, toast) } },
    )
    // The picked backup is confirmed in a dialog before it is applied.
    Action(
        title = s.backupRestore,
        detail = s.backupRestoreDetail,
        icon = TmIcons.Refresh,
        onClick = { scope.launch { service.restore(s, toast, onPicked = { restorePlan = it }) } },
    )
    // The dialog is open exactly while a plan is held. Confirming clears the plan at once, and the
    // captured plan value is still applied afterwards.
    restorePlan?.let { plan ->
        ConfirmDialog(
            title = s.backupRestoreTitle,
            message = BackupWords.restoreMessage(plan),
            confirmLabel = s.backupRestoreConfirm,
            onConfirm = {
                restorePlan = null
                scope.launch {
                    service.apply(plan)
                    // The toast is shown only after apply returns, and its text is built from the
                    // same plan.
                    toast(BackupWords.applied(s, plan))
                }
            },
            onDismiss = { restorePlan = null },
            detail = s.backupRestoreUntouched,
            destructive = false,
        )
    }

    Group(s.settingsHelp)
    // The proxy row detail follows this live flag and switches between the in-use text and the off
    // text.
    val proxyOn by Td.proxyOn.collectAsState()
    Action(
        title = s.proxyTitle,
        detail = if (proxyOn) s.proxyInUse
        else s.proxySettingsDetailOff,
        icon = TmIcons.Wifi,
        onClick = { ProxyScreenState.open = true },
    )
    // Writes zero as the stored tour version.
    Action(
        title = s.settingsTour,
        detail = s.settingsTourBody,
        icon = TmIcons.Help,
        onClick = { scope.launch { settings.setTourVersion(0) } },
    )
    // The detail is built from a fixed version literal, not from the installed version.
    Action(
        title = s.settingsWhatsNew,
        detail = s.settingsWhatsNewDetail("1.27.0"),
        icon = TmIcons.StarOutline,
        onClick = { whatsNew = true },
    )
    // Opens the changelog page in the system browser through OpenExternal.
    Action(
        title = s.settingsChangelog,
        detail = s.settingsChangelogDetail,
        icon = TmIcons.List,
        end = RowEnd.External,
        onClick = { OpenExternal.browse("https://app-site.example/changelog/") },
    )
    Action(
        title = s.settingsReportProblem,
        detail = s.settingsReportProblemDetail,
        icon = TmIcons.Bug,
        onClick = { reporting = true },
    )
    // Saving logs gets the settings and connections from the shell state and reports back through
    // the toast.
    Action(
        title = s.logsSave,
        detail = s.logsSaveDetail,
        icon = TmIcons.Logs,
        end = RowEnd.None,
        onClick = { scope.launch { exportLogs(toast, s, settings, state) } },
    )
    // Only with developer options on, or when they are forced.
    if (developerOptions || DevOptions.forced) {
        // This row appears when either flag is set, so a forced flag shows it even when the stored
        // developer option is off.
        Action(
            title = s.logsNameReport,
            detail = s.logsNameReportDetail,
            icon = TmIcons.Checklist,
            end = RowEnd.None,
            onClick = { scope.launch { reportNameCheck(toast, s) } },
        )
    }
    Action(
        title = s.settingsPrivacy,
        detail = s.settingsPrivacyComputer,
        icon = TmIcons.Lock,
        end = RowEnd.External,
        onClick = { OpenExternal.browse("https://app-site.example/privacy/") },
    )
    // Offered only when the build can send crash reports.
    if (DesktopCrashReports.available) {
        // This flow is collected only while crash reports are available. Until the stored value
        // arrives the switch shows off.
        val crashReports by settings.crashReports.collectAsState(false)
        Toggle(
            title = s.settingsCrashReports,
            detail = if (crashReports) s.settingsCrashReportsOn
            else s.settingsCrashReportsOff,
            checked = crashReports,
            icon = TmIcons.Warning,
            // Reporting starts or stops in this session too, not only at the next launch.
            onChange = { on -> scope.launch { applyCrashReports(settings, on) } },
        )
    }
    Action(
        title = s.settingsLawfulUse,
        detail = s.settingsLawfulUseDetail,
        icon = TmIcons.Gavel,
        end = RowEnd.External,
        onClick = { OpenExternal.browse("https://app-site.example/legal/") },
    )
    // The support row stays once a person has supported, with a thank-you title.
    if (SupportReminder.enabled) {
        // Both titles are About constants rather than localized strings. Which one is shown
        // depends on the supporter counter.
        Action(
            title = if (supportCounters.supporter) {
                About.SUPPORT_THANKS_TITLE
            } else About.SUPPORT_TITLE,
            detail = s.settingsSupportDetail,
            icon = TmIcons.Favorite,
            onClick = { supporting = true },
        )
    }
    // The version is passed into the detail, and the click is handed to the caller.
    Action(
        title = s.settingsAbout,
        detail = s.settingsAboutDetail(version),
        icon = TmIcons.Info,
        onClick = { onShowAbout() },
    )
    // The note uses the same horizontal inset as the rows above it, plus a 12 dp top gap.
    Text(
        s.settingsPrivacyNote,
        modifier = Modifier.padding(
            start = SETTING_INSET,
            end = SETTING_INSET,
            top = 12.dp,
        ),
        color = Tone.Muted,
        style = MaterialTheme.typography.bodyMedium,
    )
    // The popups come last, so they are drawn after every row, and each dismiss callback clears
    // only its own flag.
    if (supporting) {
        SupportPopup("settings", onDismiss = { supporting = false })
    }
    if (whatsNew) {
        WhatsNewPopup(onDismiss = { whatsNew = false })
    }
    if (reporting) {
        FeedbackPopup(onDismiss = { reporting = false })
    }
}
