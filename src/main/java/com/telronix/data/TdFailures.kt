package com.telronix.data

import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.flatMapLatest

/** Telegram's and the system's error messages, said the way people talk. */
object Failures {
    const val OFFLINE = "You're offline. The download goes on once you're back online."

    // TDLib's error texts (or parts of them) and what to say instead.
    private val SAID = listOf(
        "PHONE_CODE_INVALID" to "That code isn't right. Check it and try again.",
        "PHONE_CODE_EXPIRED" to "That code has expired. Ask for a new one.",
        "PHONE_CODE_EMPTY" to "Type the code Telegram sent you.",
        "PHONE_NUMBER_INVALID" to "That phone number isn't valid. Include the country code, like +44.",
        "PHONE_NUMBER_BANNED" to "Telegram has banned this phone number.",
        "PASSWORD_HASH_INVALID" to "That password isn't right.",
        "EMAIL_CODE_INVALID" to "That email code isn't right.",
        "EMAIL_INVALID" to "That email address isn't valid.",
        "PASSWORD_RECOVERY_NA" to "This account has no recovery email, so the password can't be reset here.",
        "FILE_REFERENCE" to "Telegram moved this video. Try again.",
        "Network is unreachable" to "No network. Check your connection.",
        "Request aborted" to "Telegram closed the session. Try again.",
        "Download is cancelled" to "The download was stopped.",
        "Message not found" to "This video is no longer in its chat.",
    )
    private val FLOOD = Regex("""(?:FLOOD_WAIT_|retry after )(\d+)""")

    /** A sentence for [message]; an unknown message is passed on as it is. */
    fun humanise(message: String): String {
        FLOOD.find(message)?.let { return "Too many tries. Wait ${waitText(it.groupValues[1].toLong())} and try again." }
        return SAID.firstOrNull { message.contains(it.first, ignoreCase = true) }?.second
            ?: message.ifBlank { "Something went wrong." }
    }

    fun humanise(error: Throwable): String = humanise(error.message ?: error.javaClass.simpleName)

    private fun waitText(seconds: Long) = when {
        seconds < 90 -> "$seconds seconds"
        seconds < 5400 -> "${(seconds + 59) / 60} minutes"
        else -> "${(seconds + 3599) / 3600} hours"
    }

    /** Whether a download failed because the file's reference went stale, so asking the message again helps. */
    fun needsFreshFileReference(message: String): Boolean =
        message.contains("FILE_REFERENCE", ignoreCase = true) || message.contains("FILE_ID_INVALID", ignoreCase = true)
}

/** The words for a video its chat forbids saving. */
object ContentProtection {
    const val NOT_SAVABLE = "This chat doesn't allow saving its videos."
}

/** Videos deleted from their chats: said so where they are missed, and dropped from the history. */
object GoneVideos {
    /** A history entry whose video was deleted. */
    data class Forgotten(val chatId: Long, val messageId: Long, val title: String, val chatTitle: String)

    fun message(forgotten: Forgotten): String =
        if (forgotten.chatTitle.isBlank()) "“${forgotten.title}” was deleted from its chat."
        else "“${forgotten.title}” was deleted from ${forgotten.chatTitle}."

    /** What to say when a download failed because its video is gone; null when it is still there. */
    suspend fun failureText(chatId: Long, messageId: Long): String? {
        val result = Td.client.getMessage(chatId, messageId)
        return if (result.errorMessage?.contains("not found", ignoreCase = true) == true) {
            "This video was deleted from its chat."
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
