package com.telronix.desktop.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.telronix.data.Account
import com.telronix.data.OfflineDownloads
import com.telronix.ui.i18n.LocalStrings
import com.telronix.ui.theme.Motion
import com.telronix.ui.theme.Tone

// The small pieces the nav bar parts (NavBar*.kt, TvTopBar.kt) call into.

/** How many downloads are still on their way; drives the profile badge and the Downloads row. */
@Composable
internal fun rememberDownloadsInFlight(): Int {
    val active by OfflineDownloads.active.collectAsState()
    return active.values.count { it.busy }
}

/** A nav tab's glyph, accent-tinted while [chosen]. */
@Composable
internal fun NavButtonGlyph(icon: ImageVector, chosen: Boolean) =
    Icon(icon, null, Modifier.size(22.dp), tint = if (chosen) Tone.accent else Tone.text)

/** The profile picture glyph: ringed while in a profile page or open, dotted while [badged]. */
@Composable
internal fun ProfileButtonGlyph(account: Account?, ringed: Boolean, latched: Boolean, badged: Boolean) {
    val glyph = remember(account, ringed, latched, badged) { ProfileButtonContent(ringed, latched, account, badged) }
    glyph(Tone.text)
}

/** The TV bar's key handling: Down leaves the bar for the page ([TvTopBarKeyHandler]). */
internal fun handlePreviewKey(state: ShellState, event: KeyEvent): Boolean = TvTopBarKeyHandler(state)(event)

/**
 * The profile popover, anchored at [px] (the picture's centre in the frame): above the bottom
 * bar, or below the TV bar when [topInset] is given. A click outside closes it.
 */
@Composable
internal fun ProfilePopover(scope: BoxScope, state: ShellState, update: NavUpdate?, px: Dp, topInset: Dp?) = with(scope) {
    if (state.profileOpen) {
        Box(Modifier.matchParentSize().clickable(remember { MutableInteractionSource() }, null) { state.profileOpen = false })
    }
    val favourites = state.settings.favorites.collectAsState()
    val watching = state.settings.continueWatching.collectAsState()
    val watched = state.watched.watched.collectAsState(emptyMap())
    val inFlight = rememberDownloadsInFlight()
    val s = LocalStrings.current
    Box(
        Modifier
            .align(if (topInset != null) Alignment.TopStart else Alignment.BottomStart)
            .padding(top = topInset?.let { it + 4.dp } ?: 0.dp, bottom = if (topInset != null) 0.dp else NAV_MARGIN + NAV_HEIGHT + 8.dp)
            // A NaN anchor (bar not placed yet) starts at the left edge.
            .offset(x = if (px.value.isNaN()) 0.dp else (px - POPOVER_WIDTH / 2).coerceAtLeast(8.dp)),
    ) {
        AnimatedVisibility(state.profileOpen, enter = fadeIn(Motion.standard(150)), exit = fadeOut(Motion.standard(150))) {
            // Read through, so the rows follow the stores while the popover is open.
            ProfilePopoverContent(
                state, s, inFlight, update,
                remember { readThrough { watching.value } }, remember { readThrough { watched.value.values } },
                favourites,
            )
        }
    }
}

private fun readThrough(read: () -> Collection<*>) = object : androidx.compose.runtime.State<Collection<*>> {
    override val value: Collection<*> get() = read()
}
