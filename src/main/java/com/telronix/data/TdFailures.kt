package com.telronix.data

import com.telronix.i18n.L
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.flatMapLatest

/** Telegram's and the system's error messages, said the way people talk. */
object Failures {
    val OFFLINE: String get() = L.failOffline
    private val FLOOD = Regex("""(?:FLOOD_WAIT_|retry after )(\d+)""")

    /** A sentence for [message] in the interface language; an unknown message is passed on as it is. */
    fun humanise(message: String): String {
        FLOOD.find(message)?.let { return L.failFloodWait(it.groupValues[1].toLong()) }
        return L.failSaid.firstOrNull { message.contains(it.first, ignoreCase = true) }?.second
            ?: message.ifBlank { L.failUnknown }
    }

    fun humanise(error: Throwable): String = humanise(error.message ?: error.javaClass.simpleName)

    /** Whether a download failed because the file's reference went stale, so asking the message again helps. */
    fun needsFreshFileReference(message: String): Boolean =
        message.contains("FILE_REFERENCE", ignoreCase = true) || message.contains("FILE_ID_INVALID", ignoreCase = true)
}

/** The words for a video its chat forbids saving. */
object ContentProtection {
    val NOT_SAVABLE: String get() = L.notSavable
}

/** Videos deleted from their chats: said so where they are missed, and dropped from the history. */
object GoneVideos {
    /** A history entry whose video was deleted. */
    data class Forgotten(val chatId: Long, val messageId: Long, val title: String, val chatTitle: String)

    fun message(forgotten: Forgotten): String = L.goneFrom(forgotten.title, forgotten.chatTitle)

    /** What to say when a download failed because its video is gone; null when it is still there. */
    suspend fun failureText(chatId: Long, messageId: Long): String? {
        val result = Td.client.getMessage(chatId, messageId)
        return if (result.errorMessage?.contains("not found", ignoreCase = true) == true) {
            L.goneVideo
        } else {
            null
        }
    }

    /**
     * Follows Telegram's message deletions for as long as it runs. A deleted video that is in the
     * history (continue watching, watched, watch later) is handed to [forget] and [toast]ed once.
     */
    @OptIn(ExperimentalCoroutinesApi::class)
    suspend fun follow(
        settings: SettingsStore,
        watched: WatchedStore,
        forget: (Long, Long) -> Unit,
        toast: (String) -> Unit,
    ) {
        Td.sessions.filterNotNull().flatMapLatest { it.client.deleteMessagesUpdates }.collect { update ->
            // Messages leaving TDLib's cache are not deletions.
            if (!update.isPermanent || update.fromCache) return@collect
            val keys = update.messageIds.map { SettingsStore.progressKey(update.chatId, it) }.toSet()
            val known = settings.continueWatching.value.map { Forgotten(it.chatId, it.messageId, it.title, it.chatTitle) } +
                watched.history.value.map { Forgotten(it.chatId, it.messageId, it.title, it.chatTitle) } +
                watched.watchLater.items.value.map { Forgotten(it.chatId, it.messageId, it.title, it.chatTitle) }
            known.filter { SettingsStore.progressKey(it.chatId, it.messageId) in keys }
                .distinctBy { it.chatId to it.messageId }
                .forEach {
                    forget(it.chatId, it.messageId)
                    toast(message(it))
                }
        }
    }
}

/** When the user last touched each episode, for telling new episodes from seen ones. */
object NewEpisodes {
    /** The latest of playing and marking watched, by [SettingsStore.progressKey]. */
    fun touchTimes(resume: List<ResumeRecord>, watched: Collection<WatchedRecord>): Map<String, Long> {
        val times = HashMap<String, Long>()
        resume.forEach { times.merge(it.key, it.updatedAt, ::maxOf) }
        watched.forEach { times.merge(it.key, it.watchedAt, ::maxOf) }
        return times
    }
}
