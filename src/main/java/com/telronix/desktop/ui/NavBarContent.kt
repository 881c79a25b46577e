/*
 * Draws the floating, capsule-shaped navigation bar at the bottom of the shell, holding a brand
 * badge, home, chats and search buttons and a profile button. A translucent accent highlight is
 * layered under the buttons and placed by offset rather than by layout, so it can slide between
 * places and fade out when no place is current. Every button acts by changing the shared
 * ShellState, which is read back to decide what is open.
 */
package com.telronix.desktop.ui

import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.dp

import com.telronix.data.Account
import com.telronix.desktop.os.OsInfo
import com.telronix.i18n.Messages
import com.telronix.ui.browse.BrowseSection
import com.telronix.ui.browse.BrowseTab
import com.telronix.ui.browse.onChatsPage
import com.telronix.ui.components.BrandBadge
import com.telronix.ui.icons.TmIcons
import com.telronix.ui.theme.FloatingTone
import com.telronix.ui.theme.Motion
import com.telronix.ui.theme.Tone
import com.telronix.ui.theme.floatingBorder

/// Shortcut prefix shown on nav buttons: ⌘ on macOS, Ctrl+ elsewhere.
private val COMMAND = if (OsInfo.isMac) "⌘" else "Ctrl+"

@Composable
internal fun NavBarContent(
  modifier: Modifier,
  cell: NavCellSize,
  current: NavPlace?,
  reduced: Boolean,
  resized: Boolean,
  messages: Messages,
  state: ShellState,
  account: Account?,
  inFlight: Int,
  update: NavUpdate?,
  onPicturePlaced: (Float) -> Unit,
) {
  // The nav pinned to the bottom with a trailing margin of its own.
  Box(modifier.padding(bottom = NAV_MARGIN)) {
    // The bar is the cell height plus NAV_PADDING above and below, so with the cells centred
    // vertically each button keeps that much clearance from the capsule edge.
    Row(
      Modifier
        .height(cell.height + NAV_PADDING * 2)
        // A capsule of its own, with its own shadow and a hairline edge.
        .shadow(NAV_SHADOW, CircleShape)
        .clip(CircleShape)
        .background(FloatingTone.menu)
        .border(floatingBorder(), CircleShape)
        .padding(horizontal = NAV_PADDING),
      horizontalArrangement = Arrangement.Start,
      verticalAlignment = Alignment.CenterVertically,
    ) {
      BrandBadge(Modifier.padding(start = 8.dp, end = 6.dp))
      // Both children align at the start, so the highlight's offset is measured from the same
      // origin as the first button.
      Box(contentAlignment = Alignment.CenterStart) {
        val selected = current?.ordinal
        // Slot n starts at n times (width plus gap), which matches the spacedBy row below as long
        // as ordinals follow button order; with a 40dp cell and a 4dp gap, ordinal 2 gives 88dp.
        // With no place the target is slot 0, so the highlight drifts left while it fades.
        val target = (cell.width + NAV_GAP) * (selected ?: 0)
        // Snapping when resized keeps a changed cell width from turning into a visible slide.
        val x by animateDpAsState(
          target,
          animationSpec = if (reduced || resized) snap() else spring(dampingRatio = 0.8f, stiffness = 500f),
          label = "navHighlight",
        )
        // Faded in only over a place, so switching between places slides it
        // while leaving them fades it out.
        val shown by animateFloatAsState(
          if (selected != null) 1f else 0f,
          Motion.standard(if (reduced) 0 else 150),
          label = "navHighlightShown",
        )
        // Declared before the button row, it draws beneath the buttons.
        Box(
          Modifier
            .offset(x = x)
            .size(cell.width, cell.height)
            .graphicsLayer { alpha = shown }
            .clip(RoundedCornerShape(cell.height / 2))
            // Accent wash behind the current place.
            .background(Tone.accent.copy(alpha = 0.16f)),
        )
        Row(
          horizontalArrangement = Arrangement.spacedBy(NAV_GAP),
          verticalAlignment = Alignment.CenterVertically,
        ) {
          NavButton(TmIcons.home, messages.browseTabHome, COMMAND + "1", current == NavPlace.Home) { state.go(Destination.Home) }
          NavButton(TmIcons.chats, messages.navChats, COMMAND + "2", current == NavPlace.Chats) {
            // Back to the last section open in chats, or the chats tab when
            // that section isn't on the chats page.
            val section = state.chatSection
            state.showChats(if (section.onChatsPage) section else BrowseSection.of(BrowseTab.Chats))
          }
          // Search toggles the palette instead of navigating, and its highlight depends only on
          // current.
          NavButton(TmIcons.search, messages.commonSearch, COMMAND + "K", current == NavPlace.Search) { state.paletteOpen = !state.paletteOpen }
          // The third argument is true while any request is in flight or update is non-null, and a
          // tap toggles the profile panel.
          ProfileButton(account, inProfile(state), inFlight > 0 || update != null, state.profileOpen, onPicturePlaced) {
            state.profileOpen = !state.profileOpen
          }
        }
      }
    }
  }
}
