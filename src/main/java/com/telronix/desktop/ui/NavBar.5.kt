/*
 * Shows the profile menu that opens from the nav bar. ProfilePopover handles closing: a back press
 * or a click on an invisible full-size scrim sets state.profileOpen to false. It places a
 * fixed-width box either above the bar or just below a given Y, centred on the avatar, and
 * animates it in and out from that flag. profilePopoverContent builds the header and a column of
 * SRow entries, and each row calls one NavUpdate callback.
 */
package com.telronix.desktop.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telronix.i18n.Messages
import com.telronix.ui.i18n.localStrings
import com.telronix.ui.nav.BackHandler
import com.telronix.ui.theme.Motion
import com.telronix.ui.theme.rememberReducedMotion
import kotlin.ranges.coerceAtLeast

/**
 * Added to NAV_MARGIN so a popover that opens upward clears the bar.
 */
private val NAV_HEIGHT = 64.dp

/**
 * Of these callbacks, the popover rows call selectSection, openDownloadsSheet, openSettings,
 * openRequests and openStats.
 */
private data class NavUpdate(
    val selectSection: (Section) -> Unit,
    val openPlayer: (fileUrl: String, resumeMs: Long?, title: String) -> Unit,
    val openEpisode: (ShowDetailTarget.GoTo.Episode) -> Unit,
    val openMovieDetail: (Movie) -> Unit,
    val openEpisodeDetail: (ShowDetailTarget.GoTo.Episode) -> Unit,
    val openSettings: () -> Unit,
    val openStats: () -> Unit,
    /** Navigates to the Requests screen from the profile popover. */
    val openRequests: () -> Unit,
    val openDownloadsSheet: () -> Unit,
    val onToggleFavoriteMovie: (Movie) -> Unit,
    val onToggleFavoriteShow: (TvShow) -> Unit,
)

/**
 * Fixes the content width, and its half is used to centre the box on anchorX.
 */
private val POPOVER_WIDTH = 280.dp
private val NAV_MARGIN = 12.dp

@Composable
private fun BoxScope.ProfilePopover(
    state: ShellState,
    update: NavUpdate,
    /** Center x (Box-local) of the profile avatar, so the popover centers on it. */
    anchorX: Dp,
    /** When non-null, the popover anchors BELOW the bar at this Y. */
    below: Dp? = null,
) {
    val strings = localStrings.current
    val open = state.profileOpen
    // Motion is reduced if either the remembered preference or the global Motion.reduced flag is
    // set.
    val reduced = rememberReducedMotion() || com.telronix.ui.theme.Motion.reduced
    // Enabled only while open, so back is handled here only while the popover is showing.
    BackHandler(enabled = open) { state.profileOpen = false }
    // Scrim: an outside click dismisses.
    if (open) {
        val interaction = remember { MutableInteractionSource() }
        // The scrim is declared before the popover box, so the popover draws above it and clicks
        // inside the popover do not reach it; a null indication means no ripple on the outside
        // click.
        Box(
            Modifier.matchParentSize().clickable(
                interactionSource = interaction,
                indication = null,
            ) { state.profileOpen = false },
        )
    }
    // Until each flow first emits, these fall back to an empty set, list or map.
    val favorites by state.settings.favorites.collectAsState(emptySet<String>())
    val continueRaw by state.settings.continueWatching.collectAsState(emptyList<ContinueEntry>())
    val watched by state.watched.watched.collectAsState(emptyMap<String, String>())
    val downloadsInFlight = rememberDownloadsInFlight()

    val half = POPOVER_WIDTH / 2
    // Scaling starts at the edge facing the bar: the top edge when dropping below, the bottom edge
    // when rising above.
    val origin = TransformOrigin(0.5f, if (below != null) 0f else 1f)
    Box(
        Modifier
            .align(if (below != null) Alignment.TopStart else Alignment.BottomStart)
            .padding(
                top = below?.let { it + 4.dp } ?: 0.dp,
                bottom = if (below != null) 0.dp else NAV_MARGIN + NAV_HEIGHT + 8.dp,
            )
            .offset(
                x = if (anchorX.value.isNaN()) 0.dp else (anchorX - half).coerceAtLeast(8.dp),
            ),
    ) {
        // Reduced motion drops the scale and keeps only a fade, passing 0 instead of 150 to
        // Motion.standard.
        AnimatedVisibility(
            visible = open,
            enter = if (reduced) {
                fadeIn(Motion.standard(0))
            } else {
                fadeIn(Motion.standard(150)) +
                    scaleIn(Motion.standard(220), initialScale = 0.85f, transformOrigin = origin)
            },
            exit = if (reduced) {
                fadeOut(Motion.standard(0))
            } else {
                fadeOut(Motion.standard(150)) +
                    scaleOut(Motion.standard(150), targetScale = 0.9f, transformOrigin = origin)
            },
        ) {
            // `this` is the AnimatedVisibilityScope, passed on as scope.
            profilePopoverContent(state, strings, downloadsInFlight, update, continueRaw, watched, favorites, this)
        }
    }
}

/**
 * The profile menu's content (ring motif + rows). [scope] is the popover's
 * [AnimatedVisibilityScope].
 */
@Composable
private fun profilePopoverContent(
    state: ShellState,
    strings: com.telronix.i18n.Messages,
    downloadsInFlight: Int,
    update: NavUpdate,
    continueRaw: List<ContinueEntry>,
    watched: Map<String, String>,
    favorites: Set<String>,
    @Suppress("UNUSED_PARAMETER") scope: AnimatedVisibilityScope,
) {
    val role = com.telronix.ui.A11yRole.POPOVER

    // Clipping to the XLarge shape comes before the glass effect and the inner 16dp padding, so
    // both stay inside the rounded outline.
    Column(
        Modifier
            .width(POPOVER_WIDTH)
            .clip(TmShapes.XLarge)
            .liquidGlass(shape = TmShapes.XLarge)
            .semantics { this.role = role }
            .padding(16.dp),
    ) {
        // Header: 24 px avatar ring + caption
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The plan label is "FREE" after uppercase().
            Ring(
                state = RingState.NONE,
                seed = "user",
                label = "U",
                size = 24.dp,
                // Plan ring inside the popover header.
                planLabel = "free".uppercase(),
            )
            Spacer(Modifier.width(12.dp))
            Text(
                text = "USER · FREE",
                style = Typography.caption().copy(color = Tokens.Ink.dim),
            )
        }

        // Downloads is shown only while downloads are in flight.
        SRow(SectionId.HOME, "HOME", { update.selectSection(Section.Home) })
        // Favourites passes a new Section.Favourites() instance each time the row is activated.
        SRow(SectionId.CONTINUE, "CONTINUE WATCHING", { update.selectSection(Section.ContinueWatching) })
        SRow(SectionId.FAVOURITES, "FAVOURITES", { update.selectSection(Section.Favourites()) })
        // With 3 downloads in flight, the label reads the uppercased downloads string followed by
        // " · 3"; at 0 the row is left out.
        if (downloadsInFlight > 0) {
            SRow(SectionId.DOWNLOADS, "${strings.downloadsMenu.uppercase()} · $downloadsInFlight") {
                update.openDownloadsSheet()
            }
        }
        SRow(SectionId.SETTINGS, "SETTINGS", { update.openSettings() })
        // Requests row, hidden in demo mode.
        if (!state.session.demoMode.value) {
            SRow(SectionId.REQUESTS, strings.requestsMenu.uppercase(), { update.openRequests() })
        }
        SRow(SectionId.STATS, "STATS", { update.openStats() })
    }
}

/** One popover row: 24 px ring icon + label; dim at rest. */
@Composable
private fun SRow(kind: SectionId, label: String, onActivate: () -> Unit) {
    // clickable comes before padding, so the whole padded row is the click target.
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onActivate).padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The row's SectionId is passed as Ring's second argument, and every row uses the same "U"
        // label and 24dp size.
        Ring(RingState.NONE, kind, label = "U", size = 24.dp)
        Spacer(Modifier.width(12.dp))
        Text(
            label,
            style = Typography.caption().copy(
                fontSize = 11.25.sp,
                letterSpacing = 1.5.sp,
                color = Tokens.Ink.dim,
            ),
        )
    }
}
