package com.telronix.data

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import com.telronix.platform.LruMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.jetbrains.skia.Image
import org.jetbrains.skia.Rect
import org.jetbrains.skia.Surface
import java.io.File

/**
 * Video thumbnails as pictures: the tiny blurred one that comes inside a message, and the full one
 * TDLib downloads into its files folder. Decoded full thumbnails are kept, so cards scrolled back
 * into view draw at once.
 */
object Thumbnails {
    /** Light thumbnails (the slow-machine setting): full thumbnails are decoded at half size. */
    @Volatile
    var light: Boolean = false

    private val full = LruMap<Int, ImageBitmap>(96)

    /** The full thumbnail of [fileId] if it was decoded already. */
    fun peekFull(fileId: Int): ImageBitmap? = full[fileId]

    /** The message's tiny thumbnail (a JPEG of a few pixels), or null without one. */
    suspend fun mini(bytes: ByteArray?): ImageBitmap? {
        if (bytes == null || bytes.isEmpty()) return null
        return withContext(Dispatchers.Default) { Image.makeFromEncoded(bytes).toComposeImageBitmap() }
    }

    /** [fileId]'s local path, downloaded through TDLib when it isn't on disk yet; null if there is none. */
    suspend fun file(fileId: Int): String? =
        Td.client.downloadFile(fileId, 1, 0, 0, true).valueOrNull?.local?.path?.ifBlank { null }

    /** [fileId]'s full thumbnail, downloaded through TDLib when it isn't on disk yet; null if there is none. */
    suspend fun full(fileId: Int): ImageBitmap? {
        if (fileId == 0) return null
        full[fileId]?.let { return it }
        // Synchronous: the answer comes once the whole (small) file is there.
        val path = file(fileId) ?: return null
        val picture = withContext(Dispatchers.IO) { decode(File(path).readBytes(), light) } ?: return null
        full[fileId] = picture
        return picture
    }

    private fun decode(bytes: ByteArray, half: Boolean): ImageBitmap? {
        val image = runCatching { Image.makeFromEncoded(bytes) }.getOrNull() ?: return null
        if (!half || image.width < 4) return image.toComposeImageBitmap()
        val surface = Surface.makeRasterN32Premul(image.width / 2, image.height / 2)
        surface.canvas.drawImageRect(image, Rect.makeWH(image.width / 2f, image.height / 2f))
        return surface.makeImageSnapshot().toComposeImageBitmap()
    }
}

/**
 * Starts a video's stream before the user opens it: the player installs a [setWarmer] while it is
 * ready to play, and cards call [warm] when the pointer or focus rests on them.
 */
object PlaybackWarmup {
    @Volatile
    private var warmer: ((MediaItem) -> Unit)? = null

    fun setWarmer(warm: ((MediaItem) -> Unit)?) {
        warmer = warm
    }

    fun warm(item: MediaItem) {
        warmer?.invoke(item)
    }
}
