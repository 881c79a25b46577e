/*
 * Decides when an update offer appears and what it says. rememberNavUpdate builds the nav-rail
 * item from Updates.state and the self-updater's progress. UpdatePopupTrigger arms the popup by
 * setting ShellState.updatePopup after a two-second wait, and UpdatePopupHost renders the dialog
 * while that flag is set and nothing plays. UpdatePopup picks its buttons from the UpdateProgress
 * state, and updateLine turns that same state and the install kind into the status line. Button
 * callbacks launch work on Background.scope and clear the shared flag to close.
 */
package com.telronix.desktop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.telronix.data.Release
import com.telronix.data.UpdateState
import com.telronix.data.UpdateWords
import com.telronix.data.Updates
import com.telronix.data.points
import com.telronix.data.release
import com.telronix.desktop.InstallKind
import com.telronix.desktop.SelfUpdate
import com.telronix.desktop.UpdateProgress
import com.telronix.desktop.os.OpenExternal
import com.telronix.i18n.L
import com.telronix.platform.Background
import com.telronix.player.StreamStats
import com.telronix.ui.components.UpdateCard
import com.telronix.ui.components.UpdateCardProgress
import com.telronix.ui.i18n.LocalStrings
import com.telronix.ui.theme.floatingSurface
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * The nav-rail update row: shown for a pending release that has not been
 * skipped, and worded "Restart to update" once an install is ready.
 * Null when there is nothing to show.
 */
@Composable
internal fun rememberNavUpdate(state: ShellState): NavUpdate? {
    val s = LocalStrings.current
    val release by Updates.state.collectAsState()
    // Null when the shell has no self-updater, so the Ready branch below can never fire in that
    // case.
    val progress = state.extras.selfUpdate?.progress?.collectAsState()?.value
    // Ready is checked before the release, so a finished install shows the restart wording even if
    // Updates.state has no release or the release was skipped.
    if (progress is UpdateProgress.Ready) {
        return NavUpdate(s.updateRestartToUpdate, progress.version)
    }
    val pending = release.release ?: return null
    // Only the Available state carries a skipped flag; any other state that holds a release is
    // always shown.
    if ((release as? UpdateState.Available)?.skipped == true) return null
    return NavUpdate(s.updateNavItem, pending.version)
}

/**
 * Arms the auto-popup for the release currently shown in the nav, two
 * seconds after it is seen, unless something is playing.
 *
 * The effect is keyed on the version and on whether something is playing;
 * the scheduler decides whether this version may still pop up.
 */
@Composable
internal fun UpdatePopupTrigger(state: ShellState, item: NavUpdate?) {
    // Without an update scheduler in the shell extras, no popup is ever armed.
    val updates = state.extras.updates ?: return
    val scheduler = updates
    val playing = state.nowPlaying != null
    // Kept only if it matches the release in Updates.state. A nav item built from a Ready install
    // of a different version yields null, so no popup is armed for it.
    val version = item?.version?.takeIf { it == Updates.state.value.release?.version }

    // Playing is part of the key, so starting playback cancels a pending wait. When playback
    // stops, the full two seconds start over.
    LaunchedEffect(version, playing) {
        if (version == null || playing) return@LaunchedEffect
        delay(2_000)
        // Checked after the delay, so a skip or reminder recorded during the wait still counts.
        // The version is marked shown before the flag opens the dialog.
        if (!scheduler.shouldPopUp(version)) return@LaunchedEffect
        scheduler.popupShown(version)
        state.updatePopup = true
    }
}

/**
 * Shows the modal update popup while [ShellState.updatePopup] is set and
 * nothing is playing, and closes it once there is no release to offer.
 */
@Composable
fun UpdatePopupHost(state: ShellState) {
    // The flag is left set while something plays, so the popup comes back once playback stops.
    if (!state.updatePopup || state.nowPlaying != null) return

    val release by Updates.state.collectAsState()
    val selfUpdate = state.extras.selfUpdate
    // With no self-updater the dialog behaves as Idle.
    val progress = selfUpdate?.progress?.collectAsState()?.value ?: UpdateProgress.Idle

    val close = { state.updatePopup = false }
    val r = release.release
    // The flag is cleared from an effect rather than written during composition.
    if (r == null) {
        LaunchedEffect(Unit) { close() }
        return
    }

    val skipped = (release as? UpdateState.Available)?.skipped == true
    // canUpdate is false when there is no self-updater, which makes the dialog offer the release
    // page instead of an in-app update. onUpdate does not close, so the dialog stays open to show
    // progress. Later and Skip reset the updater before the scheduler records the choice.
    UpdatePopup(
        release = r,
        skipped = skipped,
        installed = "1.28.4",
        kind = selfUpdate?.kind ?: InstallKind.Manual,
        canUpdate = selfUpdate?.canUpdateTo(r) == true,
        progress = progress,
        onUpdate = { Background.scope.launch { selfUpdate?.update(r) } },
        onOpenPage = { OpenExternal.browse(r.pageUrl); close() },
        onLater = {
            selfUpdate?.reset()
            Background.scope.launch { state.extras.updates?.remindLater() }
            close()
        },
        onSkip = {
            selfUpdate?.reset()
            Background.scope.launch { state.extras.updates?.skip(r.version) }
            close()
        },
        onRestart = { selfUpdate?.restart() },
        onClose = close,
    )
}

/**
 * Stateless dialog: every decision arrives as a parameter, and every action leaves through a
 * callback.
 */
@Composable
fun UpdatePopup(
    release: Release,
    skipped: Boolean,
    installed: String,
    kind: InstallKind,
    canUpdate: Boolean,
    progress: UpdateProgress,
    onUpdate: () -> Unit,
    onOpenPage: () -> Unit,
    onLater: () -> Unit,
    onSkip: () -> Unit,
    onRestart: () -> Unit,
    onClose: () -> Unit,
) {
    val s = LocalStrings.current
    // Only the three in-flight states count as busy. Ready and Failed both leave the dialog
    // interactive.
    val busy = progress is UpdateProgress.Downloading ||
        progress == UpdateProgress.Verifying ||
        progress == UpdateProgress.Installing

    // Back and outside-click dismissal both call onClose, which only hides the dialog and does not
    // stop a running install.
    com.telronix.ui.nav.BackHandler(onBack = onClose)
    Dialog(
        onDismissRequest = onClose,
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        val title = UpdateWords.title(release, skipped)
        val youHave = UpdateWords.youHave(installed)
        val points = release.points
        val line = updateLine(kind, canUpdate, progress, release)
        val failed = progress is UpdateProgress.Failed
        // A download with a known fraction, such as 0.4, becomes Part(0.4). One with no fraction,
        // like verifying or installing, shows an indeterminate bar.
        val cardProgress = when {
            progress is UpdateProgress.Downloading -> progress.fraction
                ?.let { UpdateCardProgress.Part(it) } ?: UpdateCardProgress.Unknown
            progress == UpdateProgress.Verifying ||
                progress == UpdateProgress.Installing -> UpdateCardProgress.Unknown
            else -> UpdateCardProgress.None
        }

        UpdateCard(
            title = title,
            youHave = youHave,
            points = points,
            line = line,
            modifier = Modifier
                .padding(24.dp)
                .widthIn(max = 540.dp)
                .floatingSurface(),
            failed = failed,
            progress = cardProgress,
            content = {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Here "later" only closes the dialog; the Ready state stays, so the nav item
                    // keeps its restart wording.
                    if (progress is UpdateProgress.Ready) {
                        Spacer(Modifier.weight(1f))
                        TextButton(onClick = onClose) { Text(s.updateLaterShort) }
                        Spacer(Modifier.width(8.dp))
                        Button(onClick = onRestart) { Text(s.updateRestartNow) }
                    } else if (busy) {
                        // While an install is running the only way out is to hide the popup.
                        Spacer(Modifier.weight(1f))
                        TextButton(onClick = onClose) { Text(s.commonHide) }
                    } else {
                        TextButton(onClick = onSkip) { Text(s.updateSkip) }
                        Spacer(Modifier.weight(1f))
                        TextButton(onClick = onLater) { Text(s.updateLater) }
                        Spacer(Modifier.width(8.dp))
                        // When in-app updating is not possible, the main button opens the release
                        // page instead.
                        if (canUpdate) {
                            Button(onClick = onUpdate) {
                                Text(
                                    // Offer a retry once an attempt has failed.
                                    if (progress is UpdateProgress.Failed) UpdateWords.TRY_AGAIN
                                    else UpdateWords.UPDATE_NOW,
                                )
                            }
                        } else {
                            Button(onClick = onOpenPage) { Text(s.updateRelease) }
                        }
                    }
                }
            },
        )
    }
}

/**
 * The one line under the changelog: what a click will do for *this* install,
 * or, once a download has started, where it is.
 */
fun updateLine(
    kind: InstallKind,
    canUpdate: Boolean,
    progress: UpdateProgress,
    release: Release,
): String {
    val s = L
    return when (progress) {
        // Shows the download size and the percentage, whichever are known.
        is UpdateProgress.Downloading -> {
            val asset = SelfUpdate.assetFor(kind)
            // This is 0 when the install kind has no asset or the release lists none for it, which
            // drops the size from the text.
            val bytes = asset?.let { release.assets[it]?.size } ?: 0L
            val percent = progress.fraction?.let { L.messages.formatter.percent(it) }
            when {
                bytes > 0 && percent != null ->
                    s.updateDownloadingSizePercent(StreamStats.formatBytes(bytes), percent)
                bytes > 0 -> s.updateDownloadingSize(StreamStats.formatBytes(bytes))
                percent != null -> s.updateDownloadingPercent(percent)
                else -> L.updateDownloadingPlain
            }
        }
        UpdateProgress.Verifying -> s.updateVerifying
        UpdateProgress.Installing -> s.updateInstalling
        is UpdateProgress.Ready -> s.updateReady
        is UpdateProgress.Failed -> progress.message
        // A retired line, when present, overrides everything. Otherwise Deb or Rpm installs that
        // can update get the package wording, other updatable installs get the self-update
        // wording, Flatpak gets its own line, and everything else gets the manual wording.
        UpdateProgress.Idle -> SelfUpdate.retiredLine(kind, release)
            ?: if (canUpdate && (kind == InstallKind.Deb || kind == InstallKind.Rpm)) s.updateHowPackage
               else if (canUpdate) s.updateHowSelf
               else if (kind == InstallKind.Flatpak) s.updateHowFlatpak
               else s.updateHowManual
    }
}
