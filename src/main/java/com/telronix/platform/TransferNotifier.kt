package com.telronix.platform

/**
 * Shows the progress of long transfers (downloads, the move of downloads into a folder) outside
 * the window, keyed by a request id; the desktop implementation posts system notifications.
 */
interface TransferNotifier {
    /** What is being transferred; it picks the notification's wording and icon. */
    enum class Kind { Download, Migrate }

    /** What clicking a finished transfer opens. */
    sealed interface OpenTarget {
        data class Folder(val path: String) : OpenTarget
    }

    fun begin(requestId: Long, kind: Kind, title: String)

    /** [bytesTotal] is null while the size is unknown; [bytesPerSecond] null while it has no rate. */
    fun progress(requestId: Long, bytesDone: Long, bytesTotal: Long?, bytesPerSecond: Long?)

    fun complete(requestId: Long, title: String, body: String, open: OpenTarget?)

    /** Removes the transfer's notification. */
    fun cancel(requestId: Long)
}

/** Shows nothing: for transfers run where no notifications are wired (tests, early startup). */
object NoTransferNotifier : TransferNotifier {
    override fun begin(requestId: Long, kind: TransferNotifier.Kind, title: String) = Unit
    override fun progress(requestId: Long, bytesDone: Long, bytesTotal: Long?, bytesPerSecond: Long?) = Unit
    override fun complete(requestId: Long, title: String, body: String, open: TransferNotifier.OpenTarget?) = Unit
    override fun cancel(requestId: Long) = Unit
}
