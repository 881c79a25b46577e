package com.telronix.ui.browse

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.sp
import com.telronix.data.ChatBrief
import com.telronix.data.ChatInfo
import com.telronix.data.PageQueries
import com.telronix.data.Thumbnails

/** A chat's round picture; without one, the first letter of [name] on a colour taken from it. */
@Composable
fun ChatAvatar(miniThumbnail: ByteArray?, photoFileId: Int, name: String, size: Dp) {
    // The photo once TDLib has it, Telegram's tiny inline preview until then.
    val picture by produceState(Thumbnails.peekFull(photoFileId), photoFileId) {
        if (value == null) value = runCatching { Thumbnails.mini(miniThumbnail) }.getOrNull()
        runCatching { Thumbnails.full(photoFileId) }.getOrNull()?.let { value = it }
    }
    val modifier = Modifier.size(size).clip(CircleShape)
    val shown = picture
    if (shown != null) {
        Image(shown, null, modifier, contentScale = ContentScale.Crop)
    } else {
        val hue = ((name.hashCode() % 360) + 360) % 360
        Box(modifier.background(Color.hsv(hue.toFloat(), 0.5f, 0.55f)), contentAlignment = Alignment.Center) {
            Text(name.firstOrNull { it.isLetterOrDigit() }?.uppercase() ?: "?", color = Color.White, fontSize = (size.value * 0.42f).sp)
        }
    }
}

@Composable
fun ChatAvatar(chat: ChatBrief, size: Dp) = ChatAvatar(chat.miniThumbnail, chat.photoFileId, chat.title, size)

/** The chat info panel's load: the [info] once read, whether the read [failed], and a [retry]. */
class ChatInfoLoad internal constructor(val info: ChatInfo?, val failed: Boolean, val retry: () -> Unit)

/** Reads the details of [chatId] for its info panel. */
@Composable
fun rememberChatInfo(chatId: Long): ChatInfoLoad {
    var attempt by remember(chatId) { mutableIntStateOf(0) }
    var failed by remember(chatId) { mutableStateOf(false) }
    val info by produceState<ChatInfo?>(null, chatId, attempt) {
        failed = false
        runCatching { PageQueries.cache.chatInfo(chatId) }.onSuccess { value = it }.onFailure { failed = true }
    }
    return ChatInfoLoad(info, failed) { attempt++ }
}
