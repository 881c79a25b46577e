/*
 * Decides how a download ends once fetching stops: it is moved on, held while offline, or failed
 * with a message. finishFetch reads the local file availability and the error held in the shared
 * reference, then routes to the runner. failUnlessHeld and failNoSpace cover the offline and
 * disk-space cases, and failureMessage picks the shown text.
 */
package com.telronix.desktop

import com.telronix.data.DownloadRequest
import com.telronix.data.Failures
import com.telronix.data.GoneVideos
import com.telronix.data.LocalFileAvailability
import com.telronix.data.Td
import com.telronix.i18n.L
import com.telronix.platform.Logger
import com.telronix.player.StreamStats

import kotlin.jvm.internal.Ref

/**
 * A download moves on only when no error was recorded and the local file is Complete; a partial
 * file with no error still falls through to hold or fail.
 */
internal suspend fun finishFetch(runner: DesktopDownloadRunner, request: DownloadRequest, error: Ref.ObjectRef<String?>) {
    val availability = Td.localFileAvailability(request.fileId)
    val complete = availability == LocalFileAvailability.Complete
    when {
        error.element == null && complete -> {
            runner.notifier.cancel(request.fileId.toLong())
            runner.startMove(request)
        }
        runner.offline() ->
            // Offline: hold the download until the network is back instead of failing it.
            runner.hold(request)
        else -> {
            Logger.w(
                "DesktopDownloads",
                "Download of ${request.title} did not finish: ${error.element ?: "incomplete"}",
            )
            // The failure records the bytes already on disk along with the message.
            runner.fail(request, Td.localDownloadedBytes(request.fileId), failureMessage(request, error))
        }
    }
}

internal suspend fun failUnlessHeld(runner: DesktopDownloadRunner, request: DownloadRequest) {
    if (runner.offline()) {
        runner.hold(request)
    } else {
        runner.fail(request, Td.localDownloadedBytes(request.fileId), Failures.OFFLINE)
    }
}

// Waits for a free resource and re-queues the download.
internal suspend fun requeueWithResource(runner: DesktopDownloadRunner, request: DownloadRequest) = runner.resourceAndRequeue(request)

/**
 * The shortfall is formatted as a byte size inside the no-space text, and landedAlready is passed
 * as the downloaded amount.
 */
internal suspend fun failNoSpace(runner: DesktopDownloadRunner, request: DownloadRequest, landedAlready: Long, short: Long) =
    runner.fail(request, landedAlready, L.downloadsNoSpace(StreamStats.formatBytes(short)))

private fun startMoveRequest(runner: DesktopDownloadRunner, request: DownloadRequest) {
    runner.startMove(request)
}

/**
 * Text is chosen in order: the gone-video text for the chat and message, then the humanised error,
 * then the generic FAILED_TEXT.
 */
private suspend fun failureMessage(request: DownloadRequest, error: Ref.ObjectRef<String?>): String =
    GoneVideos.failureText(request.chatId, request.messageId)
        ?: error.element?.let(Failures::humanise)
        ?: DesktopDownloadRunner.FAILED_TEXT
