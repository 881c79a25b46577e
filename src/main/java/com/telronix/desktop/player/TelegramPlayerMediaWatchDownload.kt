package com.telronix.desktop.player

import com.telronix.data.Td
import kotlin.math.floor
import kotlinx.coroutines.flow.filter

internal suspend fun TelegramPlayerMedia.watchDownload(fileId: Int) {
    val client = Td.awaitAuthorizedSession().client
    client.fileUpdates
        .filter { it.file.id == fileId }
        .collect { update ->
            val file = update.file
            // A size of zero or less falls back to expectedSize.
            val total = if (file.size > 0) file.size.toLong() else file.expectedSize
            // For example, 1234 of 10000 bytes gives 0.123. With no known total the value is null.
            _downloaded.value = when {
                // Completion is taken from the file's own state, not from the byte count.
                file.local.isDownloadingCompleted -> 1f
                // Progress rounded down to a thousandth.
                total > 0 -> (floor(file.local.downloadedSize.toDouble() / total * 1000) / 1000)
                    .toFloat()
                    .coerceIn(0f, 1f)
                else -> null
            }
        }
}
