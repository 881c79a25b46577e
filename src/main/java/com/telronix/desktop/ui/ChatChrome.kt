/*
 * Draws the floating chrome over an open chat in Compose for desktop. At the top left is a row
 * with a back button, a chip that shows the chat and also drags the window, and an info button
 * that opens a panel. At the bottom is a bar that switches between a row of tools and a search
 * field. ChatBar does not own the query: the caller passes in the query and the searching flag,
 * and every edit, key press, recent-search pick and close is sent back through callbacks. BarPill
 * and BarIcon give both states of the bar the same pill shape and the same button and tooltip
 * rules. The two clearance values let other layouts keep content clear of these overlays.
 */
package com.telronix.desktop.ui

import com.telronix.ui.browse.ChatAvatar
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.telronix.data.ChatSummary
import com.telronix.desktop.os.OsInfo
import com.telronix.ui.components.FloatingBarIcon
import com.telronix.ui.components.FloatingChrome
import com.telronix.ui.components.FloatingRoundButton
import com.telronix.ui.components.PopoverAnchor
import com.telronix.ui.components.StarIcon
import com.telronix.ui.components.rememberHeldText
import com.telronix.ui.i18n.LocalStrings
import com.telronix.ui.icons.TmIcons
import com.telronix.ui.nav.BackHandler
import com.telronix.ui.theme.FloatingTone
import com.telronix.ui.theme.Tone
import com.telronix.ui.theme.floatingBorder

/** Vertical space taken by the top chrome: edge inset, round button and a gap. */
val ChatTopClearance = 16.dp + FloatingChrome.button + 12.dp
/** Vertical space taken by the chat bar: edge inset, bar height and a gap. */
val ChatBarClearance = 16.dp + FloatingChrome.labelledBar + 8.dp

/** The cap on the search row's width. */
private val SEARCH_WIDTH = 600.dp

/** The chat's top-left chrome: a back button, a draggable chip with the chat's
 *  avatar and title, and an info button that opens the chat info panel. */
@Composable
fun BoxScope.ChatTopChrome(state: ShellState, chat: ChatSummary) {
    val s = LocalStrings.current
    // The 160dp end padding stops the row 160dp short of the right edge, so the chip and info
    // button never reach that corner however long the title is.
    Row(
        modifier = Modifier.align(Alignment.TopStart)
            .padding(start = 16.dp, top = 16.dp, end = 160.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // Back to the chat list.
        FloatingRoundButton(
            icon = TmIcons.arrowBack,
            onClick = { state.closeChat() },
            label = s.gridBackToChats,
            shortcut = "Esc",
        )
        // The chat identity chip; it also serves as a window drag area.
        Row(Modifier
                .height(FloatingChrome.button)
                .shadow(FloatingChrome.shadow, CircleShape)
                .clip(CircleShape).background(FloatingTone.menu)
                .border(floatingBorder(), CircleShape)
                .windowDrag()
                .padding(start = 5.dp, end = 18.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            ChatAvatar(chat.miniThumbnail, chat.photoFileId, chat.title, 34.dp)
            // The title is capped at 420dp and cut to one ellipsised line, so a long chat name
            // cannot push the info button further right.
            Text(chat.title, Modifier.widthIn(max = 420.dp),
                style = MaterialTheme.typography.titleSmall,
                color = Tone.text, overflow = TextOverflow.Ellipsis, maxLines = 1)
        }
        // The info flag is local remembered state. The panel is composed only while the flag is
        // true, and its dismiss callback clears the flag again.
        var info by remember { mutableStateOf(false) }
        FloatingRoundButton(icon = TmIcons.info, onClick = { info = true }, label = s.chatsInfoAbout)
        if (info) ChatInfoPanel(chat) { info = false }
    }
}

/** The chat's floating bar. By default it holds the tools: search, favourite, the
 *  size-hidden notice and the sort. In search mode it is the search field, with
 *  recent searches shown above it while the query is blank. */
@Composable
fun ChatBar(
    state: ShellState,
    searching: Boolean,
    query: String,
    onQuery: (String) -> Unit,
    onSubmit: (String) -> Unit = {},
    busy: Boolean = false,
    onOpenSearch: () -> Unit,
    onCloseSearch: () -> Unit,
    onSearchDown: () -> Unit,
    recent: List<String>,
    onClearRecent: () -> Unit,
    favourite: Boolean,
    onToggleFavourite: () -> Unit,
    onSort: () -> Unit,
    sortAnchor: PopoverAnchor,
    filtered: Boolean = false,
    sizeHidden: Int = 0,
    onSizeHidden: () -> Unit = {},
    sizeAnchor: PopoverAnchor? = null,
) {
    // On macOS the command sign has no trailing plus, so ctrl + "F" below reads as ⌘F there and as
    // Ctrl+F on other systems.
    val s = LocalStrings.current
    // Command modifier shown in shortcut hints.
    val ctrl = if (OsInfo.isMac()) "\u2318" else "Ctrl+"
    // Back while the bar is a search field closes the search.
    BackHandler(searching) { onCloseSearch() }
    // The recent panel is emitted before the pill, so the column places it above the bar with an
    // 8dp gap. The bottom padding keeps the pill 16dp off the window edge.
    Column(Modifier.padding(start = 24.dp, end = 24.dp, bottom = 16.dp),
        // Recent searches render above the bar.
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.CenterHorizontally) {
        // All three conditions must hold. For example, typing a single character hides the panel,
        // and an empty history keeps it hidden even when the field is blank.
        val showRecent = searching && query.isBlank() && recent.isNotEmpty()
        // Each lambda gets the panel's own height, so the panel slides through a third of that
        // height while it fades.
        AnimatedVisibility(showRecent,
            enter = fadeIn() + slideInVertically { it / 3 },
            exit = fadeOut() + slideOutVertically { it / 3 }) {
            // onQuery runs before onSubmit so the caller's query already matches the picked text.
            // Submit is passed the picked string itself, because query in this scope still holds
            // the old blank value until recomposition.
            RecentPanel(recent, onPick = {
                onQuery(it); onSubmit(it)
            }, onClear = onClearRecent)
        }
        // In search mode the pill fills the available width but stays between 360dp and
        // SEARCH_WIDTH.
        if (searching) BarPill(
            Modifier.widthIn(min = 360.dp, max = SEARCH_WIDTH).fillMaxWidth(),
        ) {
            BarIcon(TmIcons.arrowBack, s.browseCloseSearch, "Esc", onClick = onCloseSearch)
            Icon(TmIcons.search, null, Modifier.padding(start = 4.dp).size(20.dp),
                tint = Tone.muted)
            // Local edit buffer for the query.
            val held = rememberHeldText(query)
            // The field shows the held buffer, not query directly. Each edit goes through
            // held.edit, which is given onQuery to report the change to the caller.
            BasicTextField(
                value = held.value, onValueChange = { held.edit(it, onQuery) },
                modifier = Modifier.weight(1f).padding(horizontal = 12.dp)
                    .focusRequester(state.searchFocus)
                    // Down moves into the results, Enter submits, Esc clears or closes.
                    .onPreviewKeyEvent { e ->
                        if (e.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                        // Only KeyDown events reach this branch. Returning true consumes the key
                        // so the field does not also handle it, and every other key returns false
                        // and passes through.
                        when (e.key) {
                            Key.DirectionDown -> { onSearchDown(); true }
                            // Enter submits the caller's query rather than held.value.
                            Key.Enter -> { onSubmit(query); true }
                            Key.Escape -> {
                                // Esc works in two steps. The first press with text present clears
                                // the query, which also brings back the recent panel if there is
                                // history. A second press on the empty field closes the search.
                                if (query.isNotEmpty()) onQuery("") else onCloseSearch()
                                true
                            }
                            else -> false
                        }
                    },
                singleLine = true, textStyle = MaterialTheme.typography.bodyLarge
                    .copy(color = Tone.text), cursorBrush = SolidColor(Tone.accent),
                decorationBox = { field ->
                    Box(contentAlignment = Alignment.CenterStart) {
                        // The hint is drawn under the field in the same Box, and only while the
                        // caller's query is empty.
                        if (query.isEmpty()) Text(s.gridSearchThisChat, color = Tone.muted,
                            maxLines = 1, style = MaterialTheme.typography.bodyLarge)
                        field()
                    }
                },
            )
            // Spinner while a non-empty query is still running.
            if (busy && query.isNotEmpty())
                // The spinner shows only when busy and the query is non-empty, so a search still
                // running after the field is cleared shows nothing.
                CircularProgressIndicator(
                    Modifier.padding(horizontal = 6.dp).size(16.dp),
                    strokeWidth = 2.dp, color = Tone.muted,
                )
            if (query.isNotEmpty()) {
                // Clearing sets the query to empty, which removes this button and the spinner on
                // the next composition.
                BarIcon(TmIcons.close, s.browseClearSearch, null, onClick = { onQuery("") })
            }
        } else BarPill {
            // This cell has both a caption and a shortcut, so BarIcon draws it without a tooltip
            // wrapper and passes the Ctrl+F or ⌘F hint to FloatingBarIcon.
            BarIcon(TmIcons.search, s.gridSearchThisChat, ctrl + "F",
                onClick = onOpenSearch, caption = s.commonSearch)
            // The favourite cell calls FloatingBarIcon directly instead of BarIcon because it
            // needs custom iconContent. Its tooltip, label, tint and active state all follow the
            // favourite flag.
            BarTooltip(if (favourite) s.browseRemoveFavourite else s.browseAddFavourite, shortcut = null) {
                FloatingBarIcon(
                    if (favourite) TmIcons.star else TmIcons.starOutline,
                    if (favourite) s.browseRemoveFavourite else s.browseAddFavourite,
                    onToggleFavourite,
                    tint = if (favourite) Tone.accent else Tone.text,
                    active = favourite,
                    caption = s.browseFavourite,
                    iconContent = {
                        StarIcon(favourite, TmIcons.star, TmIcons.starOutline, Tone.accent, Tone.text)
                    },
                )
            }
            // Shown only when some items are hidden by size; its popover hangs off
            // this cell, not the sort's.
            if (sizeHidden > 0) BarIcon(TmIcons.filterHorizontal,
                s.gridSizeHiddenLabel(sizeHidden), null, onClick = onSizeHidden,
                caption = s.gridSizeHidden(sizeHidden), tint = Tone.accent,
                modifier = sizeAnchor?.modifier ?: Modifier)
            // The live sort: a filtering sort is tinted and labelled as filtered.
            BarIcon(TmIcons.sort,
                if (filtered) s.gridFilterOn else s.gridSort, null, onClick = onSort,
                caption = s.gridSort, tint = if (filtered) Tone.accent else Tone.text,
                modifier = sortAnchor.modifier)
        }
    }
}

/** The floating pill shared by both states of the bar. */
@Composable
private fun BarPill(modifier: Modifier = Modifier, content: @Composable RowScope.() -> Unit) {
    // The horizontal inset is half of the bar height minus the icon height, so the outer icons sit
    // as far from the ends as from the top and bottom. For example, a 48dp bar with 36dp icons
    // gets a 6dp inset.
    Row(
        // The horizontal inset centres the icons within the bar height.
        modifier = modifier
            .height(FloatingChrome.labelledBar)
            .shadow(FloatingChrome.shadow, CircleShape)
            .clip(CircleShape).background(FloatingTone.menu)
            .border(floatingBorder(), CircleShape)
            .padding(horizontal = (FloatingChrome.labelledBar - FloatingChrome.labelledIcon) / 2),
        horizontalArrangement = Arrangement.spacedBy(barGap),
        verticalAlignment = Alignment.CenterVertically,
        content = content,
    )
}

/** One bar button = one floating icon button (the shared interaction grammar). */
@Composable
private fun BarIcon(
    icon: ImageVector, label: String,
    shortcut: String?,
    onClick: () -> Unit,
    enabled: Boolean = true, caption: String? = null,
    modifier: Modifier = Modifier,
    tint: Color = Tone.text,
) {
    // A captioned cell without a shortcut gets a tooltip carrying its label.
    if (caption != null && shortcut == null) BarTooltip(label, shortcut = null) {
        // A tooltip is added only for a captioned cell with no shortcut. In that case shortcut is
        // null, so leaving it out here loses nothing. Every other cell, including one with no
        // caption, goes to the else branch, which passes any shortcut on and adds no wrapper.
        FloatingBarIcon(icon, label, onClick, modifier,
            tint = tint, enabled = enabled, caption = caption)
    } else FloatingBarIcon(icon, label, onClick, modifier,
        tint = tint, enabled = enabled, caption = caption,
        shortcut = shortcut)
}

/** Recent searches as a floating capsule row. */
@Composable
private fun RecentPanel(searches: List<String>, onPick: (String) -> Unit, onClear: () -> Unit) {
    val s = LocalStrings.current
    // The capsule is capped at SEARCH_WIDTH and scrolls sideways, so a long history scrolls
    // instead of wrapping or stretching past the search bar.
    Row(modifier = Modifier.widthIn(max = SEARCH_WIDTH)
            .shadow(6.dp, CircleShape).clip(CircleShape)
            .background(Tone.surfaceHigh).border(floatingBorder(), CircleShape)
            .horizontalScroll(rememberScrollState()).padding(2.dp),
        horizontalArrangement = Arrangement.spacedBy(2.dp),
        verticalAlignment = Alignment.CenterVertically) {
        // One chip is drawn per entry in list order. Duplicate entries each get their own chip,
        // and a pick passes that chip's text to onPick.
        for (recent in searches) {
            Row(modifier = Modifier.clip(CircleShape)
                    .clickable(role = Role.Button) { onPick(recent) }
                    .padding(horizontal = 12.dp, vertical = 10.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically) {
                Icon(TmIcons.history, null, Modifier.size(18.dp), tint = Tone.muted)
                Text(recent, color = Tone.text,
                    overflow = TextOverflow.Ellipsis, maxLines = 1,
                    style = MaterialTheme.typography.bodyMedium)
            }
        }
        Spacer(Modifier.width(4.dp))
        // The clear button sits inside the scrolling row after the last entry, so with a long
        // history it is reached by scrolling. It only calls onClear, and the panel hides once the
        // caller empties the list.
        TextButton(onClick = onClear) {
            Text(s.commonClear)
        }
    }
}
