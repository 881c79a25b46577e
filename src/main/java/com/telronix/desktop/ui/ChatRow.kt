/*
 * Renders one chat as a clickable list row with an avatar, a title with an optional pin icon, a
 * kind label, an unread badge, a star button and a context menu. Hover and focus state choose the
 * background fill and focus border, and they also start a delayed call to
 * PageQueries.prefetchChat. Key and pointer handlers on the row's modifier chain open the menu or
 * run the star and hide actions without opening the chat. The local menu flag is shared between
 * these handlers and ChatRowMenu, which clears it through its dismiss callback.
 */
package com.telronix.desktop.ui

import com.telronix.ui.browse.ChatAvatar
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isAltPressed
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.PointerButton
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.onPointerEvent
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.telronix.data.ChatSummary
import com.telronix.data.PageQueries
import com.telronix.ui.i18n.LocalStrings
import com.telronix.ui.icons.TmIcons
import com.telronix.ui.theme.Avatar
import com.telronix.ui.theme.Focus
import com.telronix.ui.theme.FocusVisibility
import com.telronix.ui.theme.Tone
import kotlinx.coroutines.delay

/** Horizontal padding of a chat row. */
val ChatRowInset = 0.dp

/**
 * The card flag removes the 960 dp width cap. The actions value carries optional callbacks such as
 * onHide, which the H key uses and which is passed on to the menu.
 */
@OptIn(ExperimentalComposeUiApi::class)
@Composable
fun ChatRow(
    chat: ChatSummary,
    favourite: Boolean,
    onOpen: () -> Unit,
    onStar: () -> Unit,
    modifier: Modifier = Modifier,
    actions: ChatRowActions = ChatRowActions(),
    /**
     * When true, the row is not capped at the content width.
     */
    card: Boolean = false,
) {
    val s = LocalStrings.current
    var hasFocus by remember { mutableStateOf(false) }
    // hasFocus tracks real focus, but the border and strongest fill need FocusVisibility.visible
    // as well, so a focused row can still show no highlight.
    val focused = hasFocus && FocusVisibility.visible
    var menu by remember { mutableStateOf(false) }
    val hover = remember { MutableInteractionSource() }
    val hovered by hover.collectIsHoveredAsState()
    // The effect is keyed on the chat id and on whether the row is hovered or focused. When either
    // becomes true, it waits 300 ms before prefetching. If hover and focus both end, or the chat
    // changes, during that wait, the key changes and the pending coroutine is cancelled, so a
    // brief pass over a row prefetches nothing.
    LaunchedEffect(chat.id, hovered || hasFocus) {
        if (hovered || hasFocus) {
            delay(300)
            PageQueries.prefetchChat(chat.id)
        }
    }
    // Focus takes priority over hover, so a row that is both visibly focused and hovered gets
    // surfaceHigh.
    val fill = when {
        focused -> Tone.surfaceHigh
        hovered -> Tone.surface
        else -> Color.Transparent
    }
    // clip comes before background so the fill follows the rounded shape. onFocusChanged and
    // onPreviewKeyEvent come before clickable, so they see the focus of clickable's node and
    // receive keys before it does. A secondary-button press sets the menu flag.
    val content = Modifier
        .fillMaxWidth()
        .then(if (card) Modifier else Modifier.widthIn(max = 960.dp))
        .clip(MaterialTheme.shapes.medium)
        .background(fill)
        .hoverable(hover)
        .then(if (focused) Modifier.border(Focus.edge, Tone.accent, MaterialTheme.shapes.medium) else Modifier)
        .onPointerEvent(PointerEventType.Press) { if (it.button == PointerButton.Secondary) menu = true }
        .then(modifier)
        .onFocusChanged { hasFocus = it.hasFocus }
        // The menu key opens the menu; S and H act on the row without opening it.
        .onPreviewKeyEvent { event ->
            when {
                // The menu key is checked before the key-down and modifier filter, and returning
                // true consumes the event.
                GridNav.isMenuKey(event) -> { menu = true; true }
                // Only plain key-down events reach the S and H cases. Key-ups and combinations
                // with Ctrl, Meta, Alt or Shift return false and pass through unhandled.
                event.type != KeyEventType.KeyDown ||
                    event.isCtrlPressed || event.isMetaPressed ||
                    event.isAltPressed || event.isShiftPressed -> false
                event.key == Key.S -> { onStar(); true }
                // When onHide is absent, the H key is left unconsumed.
                event.key == Key.H -> if (actions.onHide != null) { actions.onHide(chat); true } else false
                else -> false
            }
        }
        .clickable(onClick = onOpen)
        .padding(horizontal = ChatRowInset, vertical = 10.dp)
    Row(
        modifier = content,
        horizontalArrangement = Arrangement.spacedBy(16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        ChatAvatar(chat.miniThumbnail, chat.photoFileId, chat.title, Avatar.compact + 8.dp)
        // weight(1f) gives the text column all remaining width, which pushes the badge and star to
        // the row's end.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                if (chat.isPinned) Icon(
                    TmIcons.pin,
                    s.chatsPinnedLabel,
                    Modifier.width(14.dp),
                    tint = Tone.muted,
                )
                Text(
                    chat.title,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.titleMedium,
                )
            }
            Text(chat.kind.label, color = Tone.muted, style = MaterialTheme.typography.bodySmall)
        }
        // No badge is shown when the count is zero or below.
        if (chat.unreadCount > 0) {
            Box(
                Modifier.clip(CircleShape)
                    .background(if (chat.isMuted) Tone.surfaceHigh else Tone.accent)
                    .padding(horizontal = 8.dp, vertical = 2.dp),
            ) {
                // For example, 1200 unread shows "999+" while 999 shows "999". Muted chats get the
                // subdued colour pair.
                Text(
                    if (chat.unreadCount > 999) "999+" else chat.unreadCount.toString(),
                    style = MaterialTheme.typography.labelMedium,
                    color = if (chat.isMuted) Tone.muted else Tone.onAccent,
                )
            }
        }
        val label = if (favourite) s.chatsUnfavourite else s.chatsFavourite
        // The icon is filled when the chat is a favourite and outlined otherwise.
        val mark = if (!favourite) TmIcons.starOutline else TmIcons.star
        // The "S" string matches the S key handled in the row's key handler.
        TipIconButton(
            mark,
            label,
            onStar,
            "S",
            tint = if (favourite) Tone.caution else Tone.muted,
        )
        Box {
            // ChatRowMenu receives the current menu flag and a callback that sets it back to
            // false.
            ChatRowMenu(chat, favourite, menu, { menu = false }, onOpen, onStar, actions)
        }
    }
}
