/*
 * Fetches a whole media file for the player and turns failures into IOException with readable
 * text. A child coroutine copies _downloaded progress into _preparing while the body waits for a
 * connected session, downloads, and then checks that the file is available locally.
 */
package com.telronix.desktop.player

import com.telronix.data.Failures
import com.telronix.data.LocalFileAvailability
import com.telronix.data.OfflineDownloads
import com.telronix.data.Td
import com.telronix.data.errorMessage
import com.telronix.i18n.L
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Downloads the whole file (offset 0, limit 0) synchronously and stays on the
 * preparing screen until TDLib reports the complete file.
 */
internal suspend fun TelegramPlayerMedia.fetchWhole(fileId: Int) = coroutineScope {
    val progress = launch {
        _downloaded.collect { d ->
            _preparing.value = if (d != null) {
                // A fraction such as 0.427 becomes 42, truncated, before locale formatting; a null
                // template falls back to the generic label.
                val percent = L.messages.formatter
                    .number((d * 100).toInt())
                L.playerDownloadingWholePercent(percent)
                    ?: L.playerDownloadingWholeVideo
            } else {
                L.playerDownloadingWholeVideo
            }
        }
    }
    try {
        val session = Td.awaitConnectedSession()
        val result = session.client.downloadFile(
            fileId,
            32,
            0L,
            0L,
            true,
        )
        result.errorMessage?.let { throw IOException(Failures.humanise(it)) }
        // A call that returns no error is not enough on its own; the file must also be complete
        // locally.
        if (Td.localFileAvailability(fileId) != LocalFileAvailability.Complete) {
            throw IOException(L.playerDownloadIncomplete)
        }
    } catch (cancelled: CancellationException) {
        withContext(NonCancellable) {
            // NonCancellable lets this block suspend after cancellation, and the check leaves
            // running a file that OfflineDownloads is fetching.
            if (!OfflineDownloads.isDownloading(fileId)) {
                runCatching { Td.cancelDownload(fileId) }
            }
        }
        throw cancelled
    } finally {
        // coroutineScope waits for its children, so the collector must be stopped before this
        // function can return.
        progress.cancel()
        _preparing.value = null
    }
}
