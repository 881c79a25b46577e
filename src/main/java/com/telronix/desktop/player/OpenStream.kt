package com.telronix.desktop.player

import com.telronix.data.DiskInfo
import com.telronix.desktop.DesktopPaths
import com.telronix.desktop.DesktopServices
import com.telronix.player.LowStorageWindow
import dev.g000sha256.tdl.TdlClient

/** Opens the source at [index] starting at [from]: its local file when there is
 *  one, else a TDLib stream. The file id is reported to the active streams only
 *  the first time it joins [open]. */
internal suspend fun openStream(
    sources: List<OpenJoinedSource>,
    index: Int,
    from: Long,
    client: TdlClient,
    open: MutableSet<Int>,
): StreamBytes {
    val source = sources[index]
    // Local files skip TDLib and are never added to open.
    source.file?.let { return LocalFileBytes(it) }
    // Low-storage mode downloads only a window ahead of the reads: 400 MiB as in the room check, at most a quarter of the drive.
    val ahead = if (!DesktopServices.settings.lowStorageMode.value) 0L
    else LowStorageWindow.windowBytes(DiskInfo.of(DesktopPaths.cacheDir).totalBytes, 400L shl 20)
    val bytes = TdStreamBytes(client, source.fileId, ahead)
    bytes.start(from)
    // add returns false on repeats, so each id reports once.
    if (open.add(source.fileId)) ActiveStreams.opened(source.fileId)
    return bytes
}
