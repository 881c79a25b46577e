/*
 * Builds the profile popover's body as a focusable column of rows, and every row's click first
 * sets state.popupClose and then runs its ShellState action. Arrow keys move focus between rows
 * and Escape closes the popover. The first Favourites row receives initial focus through a
 * remembered FocusRequester, which a one-time LaunchedEffect requests after composition. Badge
 * counts are read from the passed State collections on each recomposition. A separate helper
 * installs ShellState.refreshAction for a DisposableEffect and clears it on dispose.
 */
package com.telronix.desktop.ui

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.unit.dp
import com.telronix.desktop.os.OsInfo
import com.telronix.i18n.Messages
import com.telronix.ui.browse.HistoryTab
import com.telronix.ui.components.ViewingSummary
import com.telronix.ui.icons.TmIcons
import com.telronix.ui.theme.FloatingTone
import com.telronix.ui.theme.Tone
import com.telronix.ui.theme.floatingBorder

/** Modifier prefix shown in shortcut hints: the command glyph on macOS, "Ctrl+" elsewhere. */
private val COMMAND = if (OsInfo.isMac()) "\u2318" else "Ctrl+"

/** The profile popover's animated content: viewing rollup, page rows and the optional update row. */
@Composable
internal fun AnimatedVisibilityScope.ProfilePopoverContent(
    state: ShellState,
    s: Messages,
    inFlight: Int,
    update: NavUpdate?,
    watching: State<Collection<*>>,
    watchedVideos: State<Collection<*>>,
    favourites: State<Set<Long>>,
) {
    // Remembered so the same requester survives recomposition; it is attached to the Favourites
    // row below and targeted by the LaunchedEffect at the end.
    val requester = remember { FocusRequester() }
    val focus = LocalFocusManager.current
    // Wraps a row action so the popover closes before it runs.
    val close: (() -> Unit) -> () -> Unit = { action -> { state.popupClose = true; action() } }

    // Shadow comes before clip so it can draw outside the clipped outline; the background and
    // border then follow the same POPOVER_SHAPE.
    val modifier = Modifier.width(POPOVER_WIDTH).shadow(NAV_SHADOW, POPOVER_SHAPE)
        .clip(POPOVER_SHAPE).background(FloatingTone.dialog)
        .border(floatingBorder(), POPOVER_SHAPE)
    Column(
        modifier = modifier.onPreviewKeyEvent { event ->
            if (event.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
            // moveFocus reports whether focus actually moved, so an arrow key is consumed only
            // when there is a row in that direction; otherwise the event passes on.
            when (event.key) {
                Key.DirectionDown -> focus.moveFocus(FocusDirection.Down)
                Key.DirectionUp -> focus.moveFocus(FocusDirection.Up)
                // Escape only flags the popover to close and consumes the key without running any
                // row action.
                Key.Escape -> {
                    state.popupClose = true
                    true
                }
                else -> false
            }
        }.padding(vertical = 6.dp),
    ) {
        // The viewing rollup.
        ViewingSummary(
            watching = watching.value.size,
            watched = watchedVideos.value.size,
            favourites = favourites.value.size,
            onContinue = close { state.showHistory(HistoryTab.Continue) },
            onWatched = close { state.showHistory(HistoryTab.Watched) },
            onFavourites = close { state.go(Destination.Favourites) },
        )
        HorizontalDivider(Modifier.padding(horizontal = 14.dp, vertical = 4.dp), color = Tone.outline)
        // Zero favourites maps to a null badge so no count is shown; for example, 3 favourites
        // shows "3".
        PopoverRow(TmIcons.starOutline, s.browseTabFavourites, favourites.value.size.takeIf { it > 0 }?.toString(),
            modifier = Modifier.focusRequester(requester), onClick = close { state.go(Destination.Favourites) })
        // Same rule for downloads: the badge appears only while inFlight is above zero.
        PopoverRow(TmIcons.download, s.navDownloads, inFlight.takeIf { it > 0 }?.toString(), onClick = close { state.go(Destination.Downloads) })
        PopoverRow(TmIcons.history, s.browseTabHistory, null, onClick = close { state.showHistory(HistoryTab.Continue) })
        PopoverRow(TmIcons.clock, s.browseTabWatchLater, null, onClick = close { state.showHistory(HistoryTab.WatchLater) })
        HorizontalDivider(Modifier.padding(horizontal = 14.dp, vertical = 4.dp), color = Tone.outline)
        // The hint becomes the command glyph plus "," on macOS and "Ctrl+," elsewhere.
        PopoverRow(
            TmIcons.settings, s.navSettings, null, shortcut = COMMAND + ",",
            onClick = close { state.go(Destination.Settings) },
        )
        // The divider and update row are added only when an update is supplied, and its click
        // opens the update popup instead of navigating.
        if (update != null) {
            HorizontalDivider(Modifier.padding(horizontal = 14.dp, vertical = 4.dp), color = Tone.outline)
            PopoverRow(
                icon = TmIcons.refresh, label = update.label,
                badge = update.version, ink = Tone.caution,
                onClick = close { state.updatePopup = true },
            )
        }
    }
    // Keyed on Unit, so focus is requested once when the content enters composition, after the
    // requester is attached; later recompositions do not steal focus back.
    LaunchedEffect(Unit) {
        requester.requestFocus()
    }
}

/** Installs the refresh action on the shell and removes it again when the effect leaves. */
private fun DisposableEffectScope.registerRefreshEffect(state: ShellState, stable: () -> Unit): DisposableEffectResult {
    // Overwrites whatever refresh action was installed before.
    state.refreshAction = stable
    return onDispose {
        // The identity check means disposal clears only this effect's own lambda; if a later
        // effect has already installed a different action, that one stays.
        if (state.refreshAction === stable) state.refreshAction = null
    }
}
