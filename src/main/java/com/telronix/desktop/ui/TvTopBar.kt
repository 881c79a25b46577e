/*
 * Draws the TV shell's top strip: a focus group holding the account picture, the Search, Home and
 * Chats tabs, an optional chat-chooser button, the brand, and window controls when window chrome
 * exists. TvTopBar reads ShellState and its tvBar holder. It marks the bar shown while composed
 * and returns focus to the picture or the search tab after the profile menu or palette closes. It
 * also fades in a background once the bar is both over art and scrolled. Focus entering the row is
 * steered to the requester for the current place, and keys reach handlePreviewKey before any
 * child. TvTab and TvPicture share one animation scheme: visible focus enlarges, press shrinks,
 * and reduced motion keeps scale at 1.
 */
package com.telronix.desktop.ui

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.telronix.data.Account
import com.telronix.ui.browse.AddChatsState
import com.telronix.ui.browse.BrowseSection
import com.telronix.ui.browse.BrowseTab
import com.telronix.ui.browse.ChatAvatar
import com.telronix.ui.browse.onChatsPage
import com.telronix.ui.components.BrandLayout
import com.telronix.ui.components.BrandLockup
import com.telronix.ui.components.BrandSize
import com.telronix.ui.components.ChooseChatsButton
import com.telronix.ui.components.SelectableIcon
import com.telronix.ui.i18n.LocalStrings
import com.telronix.ui.icons.TmIcons
import com.telronix.ui.theme.Motion
import com.telronix.ui.theme.Tone
import com.telronix.ui.theme.Tv
import com.telronix.ui.theme.collectIsFocusVisibleAsState
import com.telronix.ui.theme.focusRing
import com.telronix.ui.theme.rememberReducedMotion

/** The bar's resting depth beneath the overscan inset. */
private val TV_BAR_ROW: Dp = 48.dp

/** Total empty band kept above all remote-focusable controls. */
val TV_BAR_HEIGHT: Dp = Tv.safeV + TV_BAR_ROW + 12.dp

/**
 * The TV top bar — focus-group strip holding the account picture, the tabs
 * (Search · Home · Chats), the brand and window controls.
 */
@Composable
internal fun TvTopBar(
  state: ShellState,
  update: NavUpdate?,
  account: Account?,
  onPicturePlaced: (Float) -> Unit,
  modifier: Modifier = Modifier,
) {
  val s = LocalStrings.current
  val bar = state.tvBar
  // A null place marks the picture as chosen below, as long as the palette is not open.
  val current = navPlaceOf(state)
  val inFlight = rememberDownloadsInFlight()

  // Keyed on bar, so if the holder instance changes, the old one is reset to false on dispose and
  // the new one is set to true.
  DisposableEffect(bar) {
    bar.shown = true
    onDispose { bar.shown = false }
  }

  // When the profile menu closes, focus returns to the picture.
  var wasOpen by remember { mutableStateOf(false) }
  // The effect reruns on every change of profileOpen. wasOpen makes focus move only after a real
  // open-to-close change, not on first composition, where profileOpen starts false. runCatching
  // drops any failure thrown by requestFocus.
  LaunchedEffect(state.profileOpen) {
    if (state.profileOpen) {
      wasOpen = true
    } else if (wasOpen) {
      wasOpen = false
      runCatching { bar.picture.requestFocus() }
    }
  }
  // When the search palette closes, focus returns to the search tab.
  var paletteWasOpen by remember { mutableStateOf(false) }
  // Same open-to-close tracking as the profile menu, applied to the search palette.
  LaunchedEffect(state.paletteOpen) {
    if (state.paletteOpen) {
      paletteWasOpen = true
    } else if (paletteWasOpen) {
      paletteWasOpen = false
      runCatching { bar.search.requestFocus() }
    }
  }

  val ground = Tone.background
  // Target is 1 only when overArt and scrolled are both true; at 0 the drawBehind below skips the
  // rectangle entirely.
  val groundAlpha by
    animateFloatAsState(
      targetValue = if (bar.overArt && bar.scrolled) 1f else 0f,
      animationSpec = Motion.standard(150),
      label = "tvBarGround",
    )

  // When the chat chooser closes, focus returns to its button, if the button opened it.
  val chooseChatsWasOpen = remember { mutableStateOf(false) }
  val chooseChatsOpen = AddChatsState.open
  tvTopBarChooseChatsEffect(chooseChatsOpen, bar, chooseChatsWasOpen)

  Box(
    modifier =
      modifier
        .fillMaxWidth()
        .height(TV_BAR_HEIGHT)
        .drawBehind { if (groundAlpha > 0f) drawRect(ground.copy(alpha = groundAlpha)) },
    contentAlignment = Alignment.TopStart,
  ) {
    // onFocusChanged uses hasFocus, so bar.focused stays true while any child holds focus, not
    // only the row itself.
    Row(
      modifier =
        Modifier.fillMaxWidth()
          .padding(start = Tv.safeH, top = Tv.safeV, end = TV_BAR_END)
          .height(TV_BAR_ROW)
          .onFocusChanged { bar.focused = it.hasFocus }
          .focusProperties {
            // When focus arrives from any direction other than Enter, it is redirected to the
            // requester for the current place instead of the nearest child. For example, moving up
            // from content lands on the Home tab while Home is current.
            onEnter = {
              if (requestedFocusDirection != FocusDirection.Enter) {
                runCatching { bar.requesterFor(navPlaceOf(state)).requestFocus() }
              }
            }
          }
          .onPreviewKeyEvent { handlePreviewKey(state, it) }
          // Left and Right move along the bar.
          .arrowsMoveFocus()
          .focusGroup(),
      horizontalArrangement = Arrangement.Start,
      verticalAlignment = Alignment.CenterVertically,
    ) {
      // ── Picture — account switcher entry — with the strip as its anchor.
      TvPicture(
        account = account,
        chosen = current == null && !state.paletteOpen,
        open = state.profileOpen,
        badge =
          when {
            // Update takes precedence: with an update pending and two downloads in flight, the dot
            // is caution, not accent.
            update != null -> Tone.caution
            inFlight > 0 -> Tone.accent
            else -> null
          },
        label = s.navProfile,
        onClick = { state.profileOpen = !state.profileOpen },
        modifier =
          Modifier.focusRequester(bar.picture).onGloballyPositioned {
            // Reports the picture's horizontal centre in root coordinates to the caller on every
            // layout pass.
            onPicturePlaced(it.boundsInRoot().center.x)
          },
      )
      Spacer(Modifier.width(18.dp))

      // ── Tabs — icon + label, selected-section markers, focused fill.
      Row(
        modifier = Modifier.weight(1f),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
      ) {
        TvTab(
          label = s.commonSearch,
          icon = TmIcons.Search,
          selected = current == NavPlace.Search,
          modifier = Modifier.focusRequester(bar.search),
          onClick = { state.paletteOpen = !state.paletteOpen },
        )
        TvTab(
          label = s.browseTabHome,
          icon = TmIcons.Home,
          selected = current == NavPlace.Home,
          modifier = Modifier.focusRequester(bar.home),
          onClick = { state.go(Destination.Home) },
        )
        TvTab(
          label = s.navChats,
          icon = TmIcons.Chats,
          selected = current == NavPlace.Chats,
          modifier = Modifier.focusRequester(bar.chats),
          onClick = {
            val section = state.chatSection
            state.showChats(
              if (section.onChatsPage) {
                section
              } else {
                BrowseSection.of(BrowseTab.Chats)
              }
            )
          },
        )
        // The chooser button appears only when choosing is allowed and Chats is the current place.
        // It records what chooseChats returns in bar.chooseChatsPressed.
        if (state.chooseChatsAllowed && current == NavPlace.Chats) {
          ChooseChatsButton(
            focusRequester = bar.chooseChats,
            size = TV_CLUSTER_ITEM,
            shortcutLabel = CHOOSE_CHATS_SHORTCUT,
            onClick = { bar.chooseChatsPressed = state.chooseChats() },
          )
        }
      }

      Spacer(Modifier.width(18.dp))
      BrandLockup(
        size = BrandSize(glyph = TV_CLUSTER_ITEM, name = TV_BRAND_NAME, gap = 12.dp),
        layout = BrandLayout.Row,
      )
      // ── Window controls.
      if (LocalWindowChrome.current != null) {
        // Controls are registered and drawn only when LocalWindowChrome supplies a value.
        RegisterWindowControls()
        Spacer(Modifier.width(12.dp))
        WindowControls()
      }
    }
  }
}

/**
 * One bar tab — transparent at rest; selection tints and thickens the icon: a
 * focused filled circle behind icon and label.
 */
@Composable
private fun TvTab(
  label: String,
  icon: ImageVector,
  selected: Boolean,
  modifier: Modifier = Modifier,
  onClick: () -> Unit,
) {
  val interaction = remember { MutableInteractionSource() }
  // Visible focus, not raw presence.
  val focused by interaction.collectIsFocusVisibleAsState()
  val pressed by interaction.collectIsPressedAsState()
  val still = rememberReducedMotion() || Motion.reduced
  // Order of precedence: reduced motion gives 1, then press gives 0.97, then focus gives 1.05. So
  // a focused tab being pressed animates to 0.97.
  val scale by
    animateFloatAsState(
      targetValue = if (still) 1f else if (pressed) 0.97f else if (focused) 1.05f else 1f,
      animationSpec = Motion.standard(150),
      label = "tvTabScale",
    )
  val fill by
    animateColorAsState(
      targetValue = if (focused) Tone.focusFill else Color.Transparent,
      animationSpec = Motion.standard(150),
      label = "tvTabFill",
    )
  // Focus overrides selection: a focused tab uses the on-fill colour, a selected unfocused tab
  // uses text, and all others are muted.
  val ink by
    animateColorAsState(
      targetValue = if (focused) Tone.onFocusFill else if (selected) Tone.text else Tone.muted,
      animationSpec = Motion.standard(150),
      label = "tvTabInk",
    )
  Box(modifier = modifier, contentAlignment = Alignment.Center) {
    Row(
      modifier =
        Modifier.height(TV_CLUSTER_ITEM)
          .graphicsLayer {
            // Scaling in the graphics layer changes only drawing, so neighbouring tabs keep their
            // layout positions while one grows.
            scaleX = scale
            scaleY = scale
          }
          .clip(CircleShape)
          .background(fill)
          .focusRing(focused, CircleShape)
          .clickable(
            interactionSource = interaction,
            indication = null,
            role = Role.Tab,
            onClick = onClick,
          )
          // The tab's accessible name and selection state.
          .semantics(mergeDescendants = false) {
            // Merging is off, so the label set here is the tab's name, and the selected flag
            // reports which section is current.
            contentDescription = label
            this.selected = selected
          }
          .padding(horizontal = 14.dp),
      horizontalArrangement = Arrangement.spacedBy(8.dp),
      verticalAlignment = Alignment.CenterVertically,
    ) {
      SelectableIcon(
        icon = icon,
        selected = selected,
        unselectedTint = ink,
        size = 20.dp,
      )
      Text(
        text = label,
        color = ink,
        style = MaterialTheme.typography.titleSmall,
        fontWeight = if (selected || focused) FontWeight.SemiBold else FontWeight.Medium,
        maxLines = 1,
      )
    }
  }
}

/**
 * The bar's square end — the current account's avatar in a circular frame.
 * The picture is the switcher entry: focus or the open menu lifts it with a
 * ring, and a chosen account at rest keeps a thin accent rim.
 */
@Composable
private fun TvPicture(
  account: Account?,
  chosen: Boolean,
  open: Boolean,
  badge: Color?,
  label: String,
  onClick: () -> Unit,
  modifier: Modifier = Modifier,
) {
  val interaction = remember { MutableInteractionSource() }
  val focused by interaction.collectIsFocusVisibleAsState()
  val pressed by interaction.collectIsPressedAsState()
  val reduceMotion = rememberReducedMotion() || Motion.reduced
  // Focus or the open menu lights the picture.
  val lit = focused || open
  val scale by
    animateFloatAsState(
      targetValue = if (reduceMotion) 1f else if (pressed) 0.97f else if (lit) 1.05f else 1f,
      animationSpec = Motion.standard(150),
      label = "tvPictureScale",
    )
  val liftRing by
    animateFloatAsState(
      targetValue = if (lit) 1f else 0f,
      animationSpec = Motion.standard(150),
      label = "tvPictureRing",
    )
  val accent = Tone.accent
  val ground = Tone.background
  Box(modifier = modifier, contentAlignment = Alignment.Center) {
    Box(
      modifier =
        Modifier.size(TV_CLUSTER_ITEM)
          .graphicsLayer {
            scaleX = scale
            scaleY = scale
          }
          // Lit: a faded ground halo outside an accent ring, both drawn
          // outward of the picture.
          .drawBehind {
            // With the 40dp item, the radius is 20dp. The accent ring's 3dp stroke is centred at
            // 24.5dp and spans 23–26dp, leaving a 3dp gap. The 2dp halo is centred at 27dp and
            // spans 26–28dp, just outside the ring. This draw comes before the clip, so the rings
            // are not cut off.
            val radius = size.minDimension / 2f
            if (liftRing > 0f) {
              val rim = 3.dp.toPx()
              val gap = 3.dp.toPx()
              drawCircle(
                color = ground.copy(alpha = 0.7f * liftRing),
                radius = radius + gap + rim + 1.dp.toPx(),
                style = Stroke(width = 2.dp.toPx()),
              )
              drawCircle(
                color = accent.copy(alpha = liftRing),
                radius = radius + gap + rim / 2f,
                style = Stroke(width = rim),
              )
            } else if (chosen) {
              // At rest the chosen account keeps a 2dp accent rim.
              drawCircle(
                color = accent,
                radius = radius + 1.dp.toPx(),
                style = Stroke(width = 2.dp.toPx()),
              )
            }
          }
          .clip(CircleShape)
          .clickable(
            interactionSource = interaction,
            indication = null,
            role = Role.Button,
            onClick = onClick,
          )
          .semantics(mergeDescendants = false) { contentDescription = label },
      contentAlignment = Alignment.Center,
    ) {
      // Without an account, a neutral placeholder with a muted account icon at 60% of the item
      // size is shown instead.
      if (account != null) {
        ChatAvatar(
          miniThumbnail = account.miniThumbnail,
          photoFileId = account.photoFileId,
          name = account.name,
          size = TV_CLUSTER_ITEM,
        )
      } else {
        Box(
          modifier =
            Modifier.size(TV_CLUSTER_ITEM).background(MaterialTheme.colorScheme.surfaceContainerHighest),
          contentAlignment = Alignment.Center,
        ) {
          Icon(
            imageVector = TmIcons.Account,
            contentDescription = null,
            modifier = Modifier.size(TV_CLUSTER_ITEM * 0.6f),
            tint = Tone.muted,
          )
        }
      }
    }
    // Attention dot in the corner — caution for an update, accent for
    // downloads in flight.
    if (badge != null) {
      // The dot sits in the outer box, outside the scaled layer, so it does not grow or shrink
      // with focus or press.
      Box(
        modifier =
          Modifier.align(Alignment.TopEnd)
            .size(10.dp)
            .clip(CircleShape)
            .background(badge),
      )
    }
  }
}

// ── Branding ───────────────────────────────────────────────────────────────
private val TV_CLUSTER_ITEM = 40.dp
private val TV_BRAND_NAME = 22.sp

/** End padding of the bar row: the overscan inset plus room for the focus ring. */
private val TV_BAR_END = Tv.safeH + Tv.focusClearance
