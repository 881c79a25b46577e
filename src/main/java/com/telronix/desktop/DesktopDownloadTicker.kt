package com.telronix.desktop

import com.telronix.data.DownloadRequest
import com.telronix.data.OfflineDownloads
import com.telronix.data.Td
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/**
 * Samples the locally downloaded byte count every second and pushes it to the transfer
 * notification.
 *
 * The total is passed as null (indeterminate) while the request has no known size.
 */
internal suspend fun CoroutineScope.tickDownloadProgress(
    runner: DesktopDownloadRunner,
    request: DownloadRequest,
) {
    // Runs until cancelled; fetchDownload cancels it once its retry loop ends.
    while (isActive) {
        // Because the delay comes first, the first sample lands one second after start.
        delay(1000)
        val received = Td.localDownloadedBytes(request.fileId)
        // Feed the in-app progress too and reuse its speed estimate for the notification.
        OfflineDownloads.sample(request.fileId, received)
        // A missing entry or a zero rate gives a null speed.
        val speed = OfflineDownloads.active.value[request.fileId]?.bytesPerSecond?.takeIf { it > 0 }
        runner.notifier.progress(
            requestId = request.fileId.toLong(),
            bytesDone = received,
            bytesTotal = request.sizeBytes.takeIf { it > 0 },
            bytesPerSecond = speed,
        )
    }
}
