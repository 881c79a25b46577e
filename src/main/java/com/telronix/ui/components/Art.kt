package com.telronix.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.Dp
import com.telronix.data.MediaItem
import com.telronix.ui.theme.Tone
import org.jetbrains.skia.Image as SkiaImage

/**
 * Everything known about a featured entry's backdrop: Telegram's tiny inline preview
 * ([miniThumbnail]), its thumbnail file, the generated cover colour ([poster]) and online art
 * addresses. [EdgeBackdrop] draws the best of them it can show.
 */
class BackdropSource(
    val miniThumbnail: ByteArray?,
    val thumbnailFileId: Int,
    val poster: Color?,
    val backdrop: String?,
    val posterUrl: String?,
)

/**
 * A cover colour for a video that has no art, taken from its chat's name so every video of a
 * chat shares one, and different chats tell apart.
 */
@Composable
fun rememberCover(item: MediaItem, chatTitle: String): Color = remember(item.chatId, chatTitle) {
    val hue = ((chatTitle.ifBlank { item.title }.hashCode() % 360) + 360) % 360
    Color.hsv(hue.toFloat(), 0.45f, 0.42f)
}

/**
 * A page-wide backdrop that fades into the page: the inline preview stretched across, or the
 * cover colour, darkened by [scrimAlpha] towards the words' side and faded out over [topFade]
 * under the top bar. [onReady] is told once it has something to show.
 */
@Composable
fun EdgeBackdrop(source: BackdropSource, modifier: Modifier = Modifier, topFade: Dp, scrimAlpha: Float, onReady: () -> Unit) {
    val picture = remember(source.miniThumbnail) { source.miniThumbnail?.let(::decode) }
    val ground = Tone.background
    val ready by rememberUpdatedState(onReady)
    LaunchedEffect(source) { ready() }
    Box(
        modifier.background(source.poster ?: Tone.surfaceHigh).drawWithContent {
            drawContent()
            // Darker where the title and buttons sit, so they read on any picture.
            drawRect(Brush.horizontalGradient(listOf(ground.copy(alpha = scrimAlpha + 0.4f), ground.copy(alpha = scrimAlpha * 0.5f))))
            drawRect(Brush.verticalGradient(listOf(ground, Color.Transparent), 0f, topFade.toPx()))
            drawRect(Brush.verticalGradient(listOf(Color.Transparent, ground), size.height * 0.6f, size.height))
        },
    ) {
        if (picture != null) Image(picture, null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
    }
}

/** A JPEG or PNG as an image; null when the bytes are not one. */
private fun decode(bytes: ByteArray): ImageBitmap? =
    runCatching { SkiaImage.makeFromEncoded(bytes).toComposeImageBitmap() }.getOrNull()
