package com.telronix.desktop.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.telronix.data.MediaItem
import com.telronix.ui.components.SheetHost

/** The sheet host used on desktop. */
fun getDesktopSheetHost(): SheetHost = DesktopSheetHost

/** A centered modal dialog holding [content] in a card; dismisses on scrim click or back. */
@Composable
fun DesktopSheet(onDismiss: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    // With the platform default width turned off, the card's own 520.dp cap decides how wide the
    // sheet gets.
    com.telronix.ui.nav.BackHandler(onBack = onDismiss)
    Dialog(onDismiss, DialogProperties(usePlatformDefaultWidth = false)) {
        Box(Modifier.padding(8.dp)) {
            Card(
                Modifier.sizeIn(maxWidth = 520.dp),
                colors = CardDefaults.cardColors(containerColor = TmSurfaceHigh),
            ) {
                Column(Modifier.padding(22.dp), content = content)
            }
        }
    }
}

/** Turns the open pane to [item], titled by its chat (falling back to the request's title), keeping the request's
 *  other settings. */
internal fun turnTo(state: ShellState, request: DetailRequest, item: MediaItem) {
    // A blank or whitespace-only chat title falls back to the request's title.
    val title = state.chatTitleOf(item.chatId).ifBlank { request.chatTitle }
    // Only the item and title change; outsideChat, selectThis and onClosed carry over from the
    // request.
    state.turnDetail(DetailRequest(item, title, request.outsideChat, request.selectThis, request.onClosed))
}
