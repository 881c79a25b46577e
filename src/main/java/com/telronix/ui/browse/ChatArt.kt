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
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.sp
import com.telronix.data.ChatBrief
import com.telronix.data.ChatInfo
import com.telronix.data.PageQueries
import com.telronix.data.Td
import com.telronix.data.valueOrNull
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.jetbrains.skia.Image as SkiaImage

/**
 * A Telegram picture: the file [fileId] once TDLib has it on disk, Telegram's tiny inline preview
 * ([mini]) until then; null when there is neither.
 */
@Composable
fun rememberTdImage(fileId: Int, mini: ByteArray?): ImageBitmap? {
    val preview = remember(mini) { mini?.let(::decodeImage) }
    val full by produceState<ImageBitmap?>(null, fileId) {
        if (fileId == 0) return@produceState
        value = runCatching {
            val file = Td.client.downloadFile(fileId, 1, 0L, 0L, true).valueOrNull?.local
            file?.path?.takeIf { file.isDownloadingCompleted }
                ?.let { withContext(Dispatchers.IO) { decodeImage(File(it).readBytes()) } }
        }.getOrNull()
    }
    return full ?: preview
}

private fun decodeImage(bytes: ByteArray): ImageBitmap? =
    runCatching { SkiaImage.makeFromEncoded(bytes).toComposeImageBitmap() }.getOrNull()

/** A chat's round picture; without one, the first letter of [name] on a colour taken from it. */
@Composable
fun ChatAvatar(miniThumbnail: ByteArray?, photoFileId: Int, name: String, size: Dp) {
    val picture = rememberTdImage(photoFileId, miniThumbnail)
    val modifier = Modifier.size(size).clip(CircleShape)
    if (picture != null) {
        Image(picture, null, modifier, contentScale = ContentScale.Crop)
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
