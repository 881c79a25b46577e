/*
 * Composable UI for TV series in the desktop shell: a hook that turns settings flows into a
 * SeriesWatch, a poster tile with hover and focus feedback plus a context menu, a full series
 * page, and a season picker. Data starts at rememberSeriesWatch, which reads watch progress,
 * watched marks and continue-watching entries from ShellState and wraps them in lookup lambdas.
 * SeriesPoster and SeriesPage take that SeriesWatch to draw progress lines and new-episode flags.
 * The page wires SeriesPanel callbacks to ShellState navigation (player, detail page, chats) and
 * launches season downloads in its own coroutine scope. Both the tile menu and the page build
 * their actions with rememberShowActions, and they get an open-in-chat action only when
 * outsideChat is true and the chat is known.
 */
package com.telronix.desktop.ui

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.isCtrlPressed
import androidx.compose.ui.input.pointer.isPrimaryPressed
import androidx.compose.ui.input.pointer.isSecondaryPressed
import androidx.compose.ui.input.pointer.onPointerEvent
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.telronix.data.MediaItem
import com.telronix.data.NewEpisodes
import com.telronix.data.Series
import com.telronix.data.SeriesSeason
import com.telronix.data.SettingsStore
import com.telronix.desktop.os.OsInfo
import com.telronix.ui.browse.SeasonDownloadRequest
import com.telronix.ui.browse.SeriesArt
import com.telronix.ui.browse.SeriesPanel
import com.telronix.ui.browse.SeriesWatch
import com.telronix.ui.browse.ShowMenu
import com.telronix.ui.browse.rememberShowActions
import com.telronix.ui.browse.rememberWholeSeries
import com.telronix.ui.browse.seriesProgressLine
import com.telronix.ui.browse.seriesSummary
import com.telronix.ui.browse.titlePageContentMax
import com.telronix.ui.components.rememberToast
import com.telronix.ui.i18n.localStrings
import com.telronix.ui.icons.TmIcons
import com.telronix.ui.nav.BackHandler
import com.telronix.ui.theme.Focus
import com.telronix.ui.theme.FocusVisibility
import com.telronix.ui.theme.Tone
import kotlinx.coroutines.launch

/**
 * Builds a SeriesWatch whose three lambdas look up progress, watched state and touch time under
 * SettingsStore.progressKey(chatId, messageId), so all three share one key scheme.
 */
@Composable
internal fun rememberSeriesWatch(state: ShellState): SeriesWatch {
    // Progress, watched marks and resume entries are read as whole maps and
    // looked up by progress key.
    val progressMap by state.settings.watchProgress.collectAsState(emptyMap())
    // The lambda below only checks whether a key is present here, while the map's values feed
    // touchTimes.
    val watchedMap by state.watched.watched.collectAsState(emptyMap())
    val resume by state.settings.continueWatching.collectAsState(emptyList())
    // Recomputed only when the resume list or the watched map changes, not on every recomposition;
    // the result is looked up by progress key.
    val touchTimes = remember(resume, watchedMap) {
        NewEpisodes.touchTimes(resume, watchedMap.values)
    }
    // The lambdas capture the current maps, so the remember keys are what make a new SeriesWatch,
    // with fresh snapshots, appear after any of them changes; without them the lambdas would keep
    // stale data.
    return remember(progressMap, watchedMap, touchTimes) {
        SeriesWatch(
            { item -> progressMap[SettingsStore.progressKey(item.chatId, item.messageId)] },
            { item ->
                watchedMap.containsKey(SettingsStore.progressKey(item.chatId, item.messageId))
            },
            { item -> touchTimes[SettingsStore.progressKey(item.chatId, item.messageId)] },
        )
    }
}

/**
 * A series as a tile: cover plus title plus progress line. With a [state]
 * the tile also offers a context menu for the whole series.
 */
@OptIn(ExperimentalComposeUiApi::class)
@Composable
internal fun SeriesPoster(
    series: Series,
    watch: SeriesWatch,
    onOpen: () -> Unit,
    nav: KeyboardNav? = null,
    index: Int = 0,
    poster: Boolean = false,
    // Without a state there is no context menu.
    state: ShellState? = null,
    // Whether the menu may offer to open the series' chat.
    outsideChat: Boolean = true,
) {
    // One interaction source is shared by hoverable and clickable, so hover tracking and clicks
    // belong to the same element.
    val interaction = remember { MutableInteractionSource() }
    val hovered by interaction.collectIsHoveredAsState()
    var focused by remember { mutableStateOf(false) }
    // The ring and the zoom react to focus only when FocusVisibility.visible is also true; hover
    // alone still zooms.
    val activeFocus = focused && FocusVisibility.visible
    // Animates between 1 and 1.05, and is applied later through graphicsLayer so the tile grows
    // visually without changing its layout size.
    val scale by
        animateFloatAsState(if (hovered || activeFocus) 1.05f else 1f)

    val requester = remember { FocusRequester() }
    val progress = watch.progress(series)
    val key = series.key
    // Keyed by series.key, so a tile reused for another series starts with its menu closed.
    var menuOpen by remember(key) { mutableStateOf(false) }

    // With a KeyboardNav the requester is attached through navCell at this index; otherwise it is
    // attached directly, so the refocus after closing the menu works in both cases.
    val gridNav = if (nav != null) Modifier.navCell(nav, index, requester) else Modifier.focusRequester(requester)
    val behaviour = Modifier
        .hoverable(interaction)
        .then(gridNav)
        .onFocusChanged { focused = it.isFocused }
        // Enter, NumPadEnter and Space open the series; the Menu key opens
        // the context menu when there is one.
        .onPreviewKeyEvent { event ->
            if (event.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
            // Returning true consumes the key so it does not also reach clickable or parent
            // handlers; only KeyDown is handled, so one press acts once.
            when {
                event.key == Key.Enter || event.key == Key.NumPadEnter || event.key == Key.Spacebar -> {
                    onOpen()
                    true
                }
                // Without a state there is no menu, so Menu falls through as unhandled.
                state != null && event.key == Key.Menu -> {
                    menuOpen = true
                    true
                }
                else -> false
            }
        }
        // Right-click, or Ctrl-click on macOS, opens the context menu.
        .then(if (state != null) Modifier.onPointerEvent(PointerEventType.Press) {
            // Example: on macOS, Ctrl held while pressing the primary button makes macContext true
            // and opens the menu; on other systems only the secondary button does.
            val macContext = OsInfo.isMac && it.keyboardModifiers.isCtrlPressed &&
                it.buttons.isPrimaryPressed
            if (it.buttons.isSecondaryPressed || macContext) {
                menuOpen = true
            }
        } else Modifier)
        .clickable(interactionSource = interaction, indication = null, onClick = onOpen)
    // The menu and its action set are composed only while open, so rememberWholeSeries, the toast
    // and rememberShowActions run just then.
    if (menuOpen && state != null) {
        val wholeSeries = rememberWholeSeries(series)
        val toast = rememberToast()
        // The channel name is taken from the chat of the series cover.
        val channel = state.chatTitleOf(series.cover.chatId)
        val actions = rememberShowActions(
            wholeSeries, watch, state.settings, state.watched,
            channel, toast,
            openInChat = if (outsideChat) {
                // openInChat stays null when the chat cannot be found, so no such action is
                // passed; the action switches the shell to Chats before opening the chat.
                state.chatOf(series.cover.chatId)?.let { chat ->
                    { state.go(Destination.Chats); state.openChat(chat) }
                }
            } else {
                null
            },
        )
        // onOpenPage reuses onOpen, so the menu's page entry behaves like clicking the tile.
        ShowMenu(
            series = wholeSeries,
            watch = watch,
            actions = actions,
            onDismiss = {
                menuOpen = false
                // Give focus back to the tile once the menu is gone.
                runCatching { requester.requestFocus() }
            },
            onOpenPage = onOpen,
        )
    }
    // The behaviour modifier sits on the whole column, so hover, keys and clicks cover the art and
    // both text lines.
    Column(
        modifier = behaviour,
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // Scale and focus ring apply to the art box only, not to the text beneath.
        Box(
            Modifier
                .fillMaxWidth()
                .graphicsLayer { scaleX = scale; scaleY = scale }
                .then(
                    if (activeFocus) {
                        Modifier.border(
                            Focus.ring,
                            Tone.accent,
                            MaterialTheme.shapes.medium,
                        )
                    } else {
                        Modifier
                    },
                ),
        ) {
            // hasNew is remembered per series and watch; since a changed map yields a new
            // SeriesWatch, the flag is recomputed then.
            SeriesArt(
                series = series,
                progress = progress,
                modifier = Modifier.fillMaxWidth(),
                compact = poster,
                hasNew = remember(series, watch) { watch.newEpisodes(series) > 0 },
            )
        }
        // Poster mode uses compact art, a two-line title and smaller labels; the other mode keeps
        // everything to single lines.
        if (poster) {
            // minLines = 2 keeps every poster's title block the same height.
            Text(
                series.title,
                style = MaterialTheme.typography.bodyMedium,
                maxLines = 2,
                minLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
        } else {
            Text(
                series.title,
                style = MaterialTheme.typography.titleSmall,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        // Summary and watch progress on one line.
        val line = listOfNotNull(seriesSummary(series), seriesProgressLine(progress))
            .joinToString("  \u00b7  ")
        // listOfNotNull drops missing parts, so a null progress line leaves only the summary with
        // no separator. The text turns accent-coloured once at least one episode is watched.
        Text(
            line,
            style =
                if (poster) {
                    MaterialTheme.typography.labelSmall
                } else {
                    MaterialTheme.typography.labelMedium
                },
            color = if (progress.watched > 0) Tone.accent else Tone.muted,
            maxLines = if (poster) 2 else 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/**
 * A whole series on its own page, drawn with the shared [SeriesPanel] and
 * padded to [titlePageContentMax]. Back closes it.
 */
@Composable
internal fun SeriesPage(
    state: ShellState,
    shown: Series,
    watch: SeriesWatch,
    onClose: () -> Unit,
    // Open the season picker as the page appears.
    startOpen: Boolean = false, outsideChat: Boolean = true,
) {
    // The page works on rememberWholeSeries(shown) rather than on shown itself, the same as the
    // tile menu.
    val series = rememberWholeSeries(shown)
    val strings = localStrings.current
    BackHandler(true) { onClose() }
    // Downloads are launched in this scope, which belongs to the page's composition.
    val scope = rememberCoroutineScope()
    val toast = rememberToast()
    // Download history keyed by "chatId:messageId".
    val marks by state.settings.downloadHistory.collectAsState(emptyList())
    // Keys look like "5:9" for chatId 5 and messageId 9; associateBy keeps the last record for a
    // repeated key. The key set marks episodes in the panel, and the full map goes to
    // downloadSeason.
    val markedEpisodes =
        remember(marks) { marks.associateBy { "${it.chatId}:${it.messageId}" } }

    CoverWindowControls()
    val pageMargin = titlePageMargin()
    BoxWithConstraints(Modifier.fillMaxSize()) {
        // The content column is centred: if maxWidth exceeds titlePageContentMax by 400dp, each
        // side gets 200dp, unless titlePageMargin() is larger, in which case that margin is used.
        val columnMargin = maxOf(pageMargin, (maxWidth - titlePageContentMax) / 2)
        // Opening an episode passes false to openPlayer and onPlayItem passes true; both go
        // through ShellState rather than local state.
        SeriesPanel(
            series = series,
            watch = watch,
            onOpenEpisode = { state.openPlayer(it, false) },
            modifier = Modifier.fillMaxSize(),
            columnPadding = PaddingValues(
                start = columnMargin,
                end = columnMargin,
                bottom = 24.dp,
            ),
            seasonPicker = { selected, onPick ->
                SeasonDropdown(series.seasons, selected, onPick, startOpen)
            },
            // Only wired when episodes should open on their detail page first.
            onOpenDetail = if (state.detailFirst) {
                { episode: MediaItem, refocus: () -> Unit ->
                    state.openDetail(
                        DetailRequest(
                            episode, state.chatTitleOf(episode.chatId), true,
                            onClosed = refocus,
                        ),
                    )
                }
            } else {
                // When detailFirst is off, no detail callback is given to the panel.
                null
            },
            onOpenLibraryItem = { state.openDetail(DetailRequest(it, state.chatTitleOf(it.chatId), true)) },
            onDownload = { request: SeasonDownloadRequest ->
                scope.launch {
                    // downloadSeason receives the markedEpisodes map captured when the panel was
                    // last composed.
                    downloadSeason(request, toast, strings, state, markedEpisodes)
                }
            },
            markedEpisodes = markedEpisodes.keys,
            channelName = state.chatTitleOf(series.cover.chatId),
            onClose = onClose,
            onPlayItem =
                {
                    state.openPlayer(it, true)
                },
            rowMenu =
                rememberShowActions(
                    series, watch, state.settings, state.watched,
                    state.chatTitleOf(series.cover.chatId), toast,
                    openInChat = if (outsideChat) {
                        // Unlike the tile menu, the page's open-in-chat action first closes the
                        // page, then switches to Chats and opens the chat.
                        state.chatOf(series.cover.chatId)
                            ?.let { chat -> { onClose(); state.go(Destination.Chats); state.openChat(chat) } }
                    } else {
                        null
                    },
                ),
        )
    }
}

/**
 * Season picker: a button naming the selected season and its episode count,
 * with a menu listing every season. [startOpen] shows the menu right away.
 */
@Composable
internal fun SeasonDropdown(
    seasons: List<SeriesSeason>,
    selected: Int,
    onSelect: (Int) -> Unit,
    startOpen: Boolean = false,
) {
    val strings = localStrings.current
    // The menu state starts from startOpen only on first composition; because remember has no key,
    // a later change to startOpen does not reopen it.
    var open by remember { mutableStateOf(startOpen) }
    // Falls back to the first season when no season has the selected number, so seasons must hold
    // at least one entry or first() throws.
    val current = seasons.firstOrNull { it.number == selected } ?: seasons.first()
    Box {
        OutlinedButton(onClick = { open = true }) {
            Text(
                "${strings.seriesSeason(current.number)}  \u00b7  " +
                    strings.seriesEpisodesCount(current.episodes.size),
                style = MaterialTheme.typography.labelLarge,
            )
            Icon(
                TmIcons.chevronDown, contentDescription = strings.seriesSeasonPicker,
                modifier = Modifier.size(20.dp),
            )
        }
        // While the menu is open, Back closes the menu.
        BackHandler(open) { open = false }
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            // One item per season, each showing its number and episode count, with the selected
            // one in accent; a click reports the season number and then closes the menu.
            seasons.forEach { season ->
                DropdownMenuItem(
                    text = {
                        Column {
                            Text(
                                strings.seriesSeason(season.number),
                                color = if (season.number == selected) Tone.accent else Color.Unspecified,
                            )
                            Text(
                                strings.seriesEpisodesCount(season.episodes.size),
                                style = MaterialTheme.typography.bodySmall,
                                color = Tone.muted,
                            )
                        }
                    },
                    onClick = {
                        onSelect(season.number)
                        open = false
                    },
                )
            }
        }
    }
}
