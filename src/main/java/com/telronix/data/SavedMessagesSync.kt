package com.telronix.data

import dev.g000sha256.tdl.TdlClient
import dev.g000sha256.tdl.dto.FormattedText
import dev.g000sha256.tdl.dto.InputMessageText
import dev.g000sha256.tdl.dto.Message
import dev.g000sha256.tdl.dto.MessageText
import org.json.JSONArray

/**
 * [ResumeSync]'s carrier through Telegram: the positions as JSON in one text message of the
 * account's Saved Messages, which every device signed in to the account reads. The message is
 * found by its first line, [TAG], and edited in place; the first push sends it.
 */
internal object SavedMessagesSync : ResumeSync.Channel {
    /** A hashtag, so Telegram's search finds it. */
    private const val TAG = "#telronix_resume"
    /** Telegram's longest text message. */
    private const val MAX_CHARS = 4096

    private suspend fun savedChat(client: TdlClient): Long =
        client.createPrivateChat(client.getMe().orThrow().id, false).orThrow().id

    private suspend fun find(client: TdlClient, chatId: Long): Pair<Message, String>? =
        client.searchChatMessages(chatId, null, TAG, null, 0, 0, 10, null).orThrow().messages
            .firstNotNullOfOrNull { m -> (m.content as? MessageText)?.text?.text?.takeIf { it.startsWith(TAG) }?.let { m to it } }

    override suspend fun pull(): List<ResumeRecord> {
        val client = Td.client
        val list = JSONArray(find(client, savedChat(client))?.second?.substringAfter('\n') ?: return emptyList())
        return List(list.length()) { ResumeRecord.of(list.getJSONObject(it)) }
    }

    override suspend fun push(records: List<ResumeRecord>) {
        val client = Td.client
        val chat = savedChat(client)
        // The newest records that fit one message; a download's path is this computer's only.
        val text = (records.size downTo 0).asSequence()
            .map { n -> TAG + "\n" + JSONArray(records.take(n).map { it.copy(localPath = null).json() }) }
            .first { it.length <= MAX_CHARS }
        val found = find(client, chat)
        // Telegram refuses an edit that changes nothing.
        if (found?.second == text) return
        val body = InputMessageText(FormattedText(text, emptyArray()), null, false)
        if (found != null) client.editMessageText(chat, found.first.id, null, body).orThrow()
        else client.sendMessage(chat, null, null, null, null, body).orThrow()
    }
}
