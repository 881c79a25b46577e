package com.telronix.desktop.player

import com.telronix.data.CacheShelf
import com.telronix.data.DiskInfo
import com.telronix.data.MediaItem
import com.telronix.data.Td
import com.telronix.desktop.DesktopPaths
import com.telronix.desktop.DesktopServices
import com.telronix.desktop.NotEnoughRoom
import com.telronix.desktop.RoomOnDisk
import com.telronix.desktop.ui.LowStorageQuestion

/**
 * Makes room in TDLib's files folder for the [streamed] files of [item] ([RoomOnDisk]): the oldest
 * watch-cache entries go when that is enough. In low-storage mode only a window of them has to fit;
 * when only that mode would make them fit, the viewer is asked to turn it on ([LowStorageQuestion]).
 * Otherwise the play is refused with [NotEnoughRoom].
 */
internal suspend fun makeRoomToStream(item: MediaItem, streamed: List<OpenJoinedSource>) {
    val settings = DesktopServices.settings
    val size = streamed.sumOf { it.size }
    val partial = streamed.sumOf { runCatching { Td.localDownloadedBytes(it.fileId) }.getOrDefault(0L) }
    // As for a download, a file already whole on disk needs no room.
    if (partial >= size) return
    val held = CacheShelf.held(settings)
    val disk = DiskInfo.of(DesktopPaths.cacheDir)
    fun decide(lowStorage: Boolean) = RoomOnDisk.decide(
        sizeBytes = size,
        partialBytes = partial,
        cached = held,
        spared = ActiveStreams.openIds() + streamed.map { it.fileId },
        freeBytes = disk.freeBytes,
        totalBytes = disk.totalBytes,
        lowStorage = lowStorage,
        streaming = true,
    )
    var decision = decide(settings.lowStorageMode.value)
    // "Turn on" writes the setting (the question's host does) and this play goes on in the mode.
    if (decision is RoomOnDisk.Decision.NotEnoughSpace && decision.fitsInLowStorage && LowStorageQuestion.ask(item)) {
        decision = decide(true)
    }
    when (decision) {
        RoomOnDisk.Decision.Proceed -> Unit
        is RoomOnDisk.Decision.Evict -> for (id in decision.fileIds) {
            deleteDownloaded(id)
            held.filter { it.fileId == id }.forEach { settings.forgetCachedVideo(it.chatId, it.messageId) }
        }
        is RoomOnDisk.Decision.NotEnoughSpace -> throw NotEnoughRoom(RoomOnDisk.refusal(decision.shortBytes, DesktopPaths.cacheDir))
    }
}
