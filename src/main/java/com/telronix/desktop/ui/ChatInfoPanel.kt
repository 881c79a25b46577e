package com.telronix.desktop.ui

import com.telronix.ui.browse.ChatAvatar
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.telronix.data.ChatInfo
import com.telronix.data.ChatKind
import com.telronix.data.ChatSummary
import com.telronix.desktop.os.OpenExternal
import com.telronix.i18n.L
import com.telronix.ui.browse.rememberChatInfo
import com.telronix.ui.components.rememberToast
import com.telronix.ui.i18n.LocalStrings
import com.telronix.ui.theme.Tone

import java.awt.Toolkit
import java.awt.datatransfer.StringSelection

/**
 * A centered desktop panel with a chat's details: the avatar, the title, a caption with the kind and headcount,
 * the `@username` that can be copied, the bio and the chat's link.
 */
@Composable
fun ChatInfoPanel(
    chat: ChatSummary,
    onDismiss: () -> Unit,
) {
    val strings = LocalStrings.current
    val toast = rememberToast()
    val load = rememberChatInfo(chat.id)
    // Until the details arrive, the summary already on hand fills in the title and the photo.
    val info = load.info

    DesktopSheet(onDismiss) {
        Column(
            Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(28.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The loaded title takes precedence over the summary's, so the panel shows fresh
            // details once they arrive.
            val name = info?.summary?.title ?: chat.title
            // A bigPhotoFileId of 0 counts as no photo, so the summary's photoFileId is used until
            // a real id arrives. The mini thumbnail always comes from the summary.
            ChatAvatar(
                chat.miniThumbnail,
                info?.bigPhotoFileId?.takeIf { it != 0 } ?: chat.photoFileId,
                name,
                104.dp,
            )
            Text(
                name,
                color = Tone.text,
                style = MaterialTheme.typography.headlineSmall,
                textAlign = TextAlign.Center,
            )

            // The caption row: the chat's kind and its member or subscriber count.
            val facts = info?.let(::facts)
            // facts is null both while the details are loading and when there is nothing to
            // caption.
            if (facts != null) {
                Text(
                    facts,
                    color = Tone.muted,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }

            // A chat that can be joined gets a button that opens its link externally.
            if (info?.canJoin == true) {
                // The button appears whenever canJoin is true, even without a link. In that case
                // clicking it does nothing.
                OpenInTelegramButton({ info.link?.let(OpenExternal::browse) })
            }

            // Loading failed: say so and offer a retry.
            if (load.failed) {
                Text(
                    strings.chatsInfoFailed,
                    color = Tone.muted,
                    style = MaterialTheme.typography.bodyMedium,
                    textAlign = TextAlign.Center,
                )
                // Retry sits beside the failure message. Any details already loaded stay on screen
                // above it.
                OutlinedButton(onClick = load.retry) {
                    Text(strings.commonTryAgain)
                }
            }

            // The `@username`, copied on click, then the selectable bio and the link.
            info?.username?.let { name ->
                Text(
                    "@$name",
                    modifier =
                        Modifier
                            .clip(RoundedCornerShape(8.dp))
                            .pointerHoverIcon(PointerIcon.Hand)
                            .clickable(onClickLabel = strings.chatsInfoCopyUsername) {
                                // The copied text keeps the leading "@", matching what is
                                // displayed.
                                copy(toast, "@$name", L.chatsInfoUsernameCopied)
                            }
                            .padding(horizontal = 8.dp, vertical = 4.dp),
                    color = MaterialTheme.colorScheme.primary,
                    style = MaterialTheme.typography.titleMedium,
                )
            }
            info?.about?.let { about ->
                SelectionContainer {
                    Text(
                        about,
                        color = Tone.text,
                        style = MaterialTheme.typography.bodyLarge,
                        textAlign = TextAlign.Center,
                    )
                }
            }
            info?.link?.let { link ->
                Row(
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    OutlinedButton(onClick = { copy(toast, link, L.commonLinkCopied) }) {
                        Text(strings.commonCopyLink)
                    }
                    TextButton(onClick = { OpenExternal.browse(link) }) {
                        Text(link.removePrefix("https://"))
                    }
                }
            }

            TextButton(onClick = onDismiss) {
                Text(strings.commonClose)
            }
        }
    }
}

/**
 * The caption under the title: the chat's kind and how it counts its headcount, subscribers for a channel and
 * members otherwise. Null when there is nothing to show.
 */
private fun facts(info: ChatInfo): String? {
    val kind = info.summary.kind
    // A null memberCount leaves the caption with only the kind. A Saved chat without a count gives
    // an empty list, which joins to "" and becomes null. For a Channel with 1200 members, the
    // caption is the kind label, "  ·  ", then the subscriber text for 1200.
    val members = info.memberCount?.let {
        if (kind == com.telronix.data.ChatKind.Channel) L.chatsInfoSubscribers(it) else L.chatsInfoMembers(it)
    }
    // Saved messages get no kind label.
    return listOf(if (kind != com.telronix.data.ChatKind.Saved) kind.label else null, members)
        .filterNotNull().joinToString("  ·  ").takeIf(String::isNotBlank)
}

/** Copies text to the system clipboard, ignoring any failure, and then shows the toast. */
private fun copy(toast: (String) -> Unit, text: String, said: String) {
    // Any clipboard failure is swallowed, so the toast below is shown even when nothing was
    // copied. Passing null as the owner means no callback runs when another program takes the
    // clipboard.
    runCatching { Toolkit.getDefaultToolkit().systemClipboard.setContents(StringSelection(text), null) }
    toast(said)
}
