package com.telronix.data

/**
 * The watch cache: videos streamed for playing stay in TDLib's files folder, so watching them
 * again needs no download. Each streamed video is claimed (listed in [SettingsStore]'s cached
 * videos, newest first); once they add up to more than [capBytes], the oldest are deleted, except
 * files [inUse] (an open stream still reads them).
 */
class WatchCacheRules(
    private val settings: SettingsStore,
    private val capBytes: () -> Long,
    private val inUse: (Int) -> Boolean = { false },
    private val delete: suspend (Int) -> Unit = Td::deleteFile,
) {
    /** Claims [item]'s file [fileId] (streamed under [chatTitle]), then trims the cache. */
    suspend fun claim(item: MediaItem, chatTitle: String, fileId: Int) = claimAll(listOf(item to fileId), chatTitle)

    /** Claims each item with its file id, the first one newest, then trims the cache once. */
    suspend fun claimAll(items: List<Pair<MediaItem, Int>>, chatTitle: String) {
        items.asReversed().forEach { (item, fileId) ->
            settings.recordCachedVideo(ResumeRecord.of(item.copy(fileId = fileId), chatTitle, 0, item.durationSec * 1000L))
        }
        evictOverCap(capBytes())
    }

    /** Deletes the oldest cached videos until the rest fit in [cap] bytes; returns how many went. */
    suspend fun evictOverCap(cap: Long): Int {
        var kept = 0L
        var gone = 0
        for (record in settings.cachedVideosNow()) {
            if (kept + record.sizeBytes <= cap || inUse(record.fileId)) {
                kept += record.sizeBytes
                continue
            }
            runCatching { delete(record.fileId) }
            settings.forgetCachedVideo(record.chatId, record.messageId)
            gone++
        }
        return gone
    }
}
