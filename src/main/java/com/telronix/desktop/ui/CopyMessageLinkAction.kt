/*
 * Asks the library client for a media item's message link, then copies it to the system clipboard
 * or shows a toast saying no link is available.
 */
package com.telronix.desktop.ui

import com.telronix.data.MediaItem
import com.telronix.data.Td
import com.telronix.data.valueOrNull
import com.telronix.i18n.Messages
import java.awt.Toolkit
import java.awt.datatransfer.StringSelection

/**
 * Copies the link to the post to the system clipboard, or reports that no link is available.
 */
private suspend fun copyMessageLink(
    item: MediaItem,
    toast: (String) -> Unit,
    messages: Messages,
) {
    // A thrown exception or an unusable result from valueOrNull becomes null, so a failed request
    // shows the no-link toast rather than an error.
    val link =
        runCatching {
                Td.client
                    .getMessageLink(
                        item.chatId,
                        item.messageId,
                        0,
                        0,
                        "",
                        false,
                        false,
                    )
                    .valueOrNull
                    ?.link
            }
            .getOrNull()
    // A blank link is treated the same as a missing one.
    if (link.isNullOrBlank()) {
        toast(messages.commonNoLinks)
    } else {
        // The copied toast is shown only after setContents returns.
        Toolkit.getDefaultToolkit()
            .systemClipboard
            .setContents(StringSelection(link), null)
        toast(messages.commonLinkCopied)
    }
}
