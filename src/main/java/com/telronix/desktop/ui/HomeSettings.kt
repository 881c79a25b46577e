/*
 * Renders the home-screen row settings as a group header, four switches and a muted note. Each
 * switch reads its state from the collected homeLayout flow and writes changes through a matching
 * settings setter launched in a coroutine, so the switches show whatever homeLayout last emitted.
 */
package com.telronix.desktop.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.telronix.data.HomeLayout
import com.telronix.online.OnlineMetadata
import com.telronix.ui.i18n.LocalStrings
import com.telronix.ui.icons.TmIcons
import com.telronix.ui.theme.Tone
import kotlinx.coroutines.launch

@Composable
internal fun HomeLayoutRows(state: ShellState) {
  val strings = LocalStrings.current
  val settings = state.settings
  // This scope is tied to the composable, so a setter still running when it leaves composition is
  // cancelled.
  val scope = rememberCoroutineScope()
  // Until the flow first emits, a default HomeLayout() supplies the switch states.
  val layout by settings.homeLayout.collectAsState(initial = HomeLayout())
  // Online metadata may be absent; the carousel then reports it as off.
  val metaSettings = OnlineMetadata.current?.settings?.collectAsState()
  val onlineOn = metaSettings?.value?.enabled ?: false

  Group(strings.settingsHomeRows)
  Toggle(
    strings.settingsHomeCarousel,
    when {
      !layout.carousel -> strings.settingsHomeCarouselOff
      !onlineOn -> strings.settingsHomeCarouselNoOnline
      else -> strings.settingsHomeCarouselOn
    },
    layout.carousel,
    icon = TmIcons.home,
    onChange = { value -> scope.launch { settings.setHomeCarousel(value) } },
  )
  Toggle(
    strings.settingsHomeContinue,
    if (layout.continueWatching) strings.settingsHomeContinueOn else strings.settingsHomeContinueOff,
    layout.continueWatching,
    icon = TmIcons.history,
    onChange = { value -> scope.launch { settings.setHomeContinue(value) } },
  )
  Toggle(
    strings.settingsHomeRecent,
    if (layout.recentlyAdded) strings.settingsHomeRecentOn else strings.settingsHomeRecentOff,
    layout.recentlyAdded,
    icon = TmIcons.grid,
    onChange = { value -> scope.launch { settings.setHomeRecent(value) } },
  )
  Toggle(
    strings.settingsHomeStarredRows,
    if (layout.starredRows) strings.settingsHomeStarredRowsOn else strings.settingsHomeStarredRowsOff,
    layout.starredRows,
    icon = TmIcons.starOutline,
    onChange = { value -> scope.launch { settings.setHomeStarredRows(value) } },
  )
  // The note sits below the switches, inset by SETTING_INSET on both sides.
  Text(
    strings.settingsHomeFollowsAddedChosen,
    modifier = Modifier.padding(start = SETTING_INSET, top = 4.dp, end = SETTING_INSET),
    color = Tone.muted,
    style = MaterialTheme.typography.bodySmall,
  )
}
