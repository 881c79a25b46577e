package com.telronix.desktop

import com.telronix.data.DownloadRequest
import com.telronix.data.Failures
import com.telronix.data.LocalFileAvailability
import com.telronix.data.Td
import com.telronix.data.TdSession
import com.telronix.data.errorMessage
import com.telronix.platform.TransferNotifier
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** The fetch half of a download: complete from local data, stop for lack of disk space or
 *  session, let the session path finish it, or fall back to TDLib's downloadFile with retries,
 *  and hand the outcome to [DesktopDownloadRunner.finishFetch]. */
internal suspend fun CoroutineScope.fetchDownload(runner: DesktopDownloadRunner, request: DownloadRequest) {
    // 1. The file is already complete locally - finish from local data.
    if (Td.localFileAvailability(request.fileId) == LocalFileAvailability.Complete) {
        // Runs to completion even if this coroutine is cancelled meanwhile.
        withContext(NonCancellable) { runner.completeFromLocal(request) }
        return
    }

    // 2. Pre-flight disk check: the remaining bytes plus 400 MiB headroom must fit.
    val landedBytes = Td.localDownloadedBytes(request.fileId)
    // Clamped so an unknown size of zero, or an already exceeded download, skips the disk check.
    val remainingBytes = (request.sizeBytes - landedBytes).coerceAtLeast(0L)
    val disk = runner.cacheDisk()
    // A zero total is treated as unknown figures and skips the check.
    if (remainingBytes > 0L && disk.totalBytes > 0L &&
        disk.freeBytes < remainingBytes + 419430400L
    ) {
        // E.g. 100 MiB remaining with 300 MiB free gives 100 + 400 - 300 = 200 MiB to free.
        val shortfall = remainingBytes + 419430400L - disk.freeBytes
        withContext(NonCancellable) { runner.makeRoomFor(request, landedBytes, shortfall) }
        return
    }

    // 3. Wait for a usable session unless we're knowingly offline.
    val session: TdSession? = if (runner.offline()) {
        null
    } else {
        // Gives up after 120 seconds with null.
        Td.awaitConnectedSessionOrNull(120000L)
    }
    if (session == null) {
        withContext(NonCancellable) { runner.reportNoSession(request) }
        return
    }

    // True means the session path handled the download.
    if (withContext(NonCancellable) { runner.trySession(request) }) return

    // 4. Last resort: TDLib's own downloadFile, with an in-loop retry for the self-cancel case,
    //    driving the progress notification meanwhile.
    runner.notifier.begin(request.fileId.toLong(), TransferNotifier.Kind.Download, request.title)
    val ticker = launch { tickDownloadProgress(runner, request) }
    var attempt = 1
    var errorMessage: String? = null
    // Up to 60 attempts, 2 s apart. If every attempt is self-cancelled, the last error is
    // reported.
    while (attempt <= 60) {
        val attemptResult = runCatching {
            // Priority 32, offset 0 and limit 0 cover the whole file, and synchronous mode returns
            // only when the download is done or failed.
            session.client.downloadFile(request.fileId, 32, 0L, 0L, true)
        }
        // A structured-concurrency cancellation must propagate, not be swallowed as an error.
        (attemptResult.exceptionOrNull() as? CancellationException)?.let { throw it }
        val throwable = attemptResult.exceptionOrNull()
        // A thrown exception's message takes precedence over an error in the result.
        errorMessage = throwable?.message ?: attemptResult.getOrNull()?.errorMessage
        // Retry while TDLib reports the request was canceled by another downloadFile call,
        // unless the file has meanwhile become complete.
        val selfCancelled = errorMessage != null &&
            errorMessage.contains("Canceled by another downloadFile", ignoreCase = true)
        if (!selfCancelled) break
        if (Td.localFileAvailability(request.fileId) ==
            LocalFileAvailability.Complete
        ) {
            errorMessage = null
            break
        }
        delay(2000L)
        attempt++
    }
    ticker.cancel()

    // 5. Try a fresh file reference when the error calls for one, otherwise report the final
    //    outcome.
    if (errorMessage != null && Failures.needsFreshFileReference(errorMessage)) {
        val freshQueued = withContext(NonCancellable) { runner.refreshFileReference(request) }
        // Otherwise the original error is reported below.
        if (freshQueued) return
    }
    withContext(NonCancellable) { runner.finishFetch(request, errorMessage) }
}
