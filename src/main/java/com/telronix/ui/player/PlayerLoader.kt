package com.telronix.ui.player

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Immutable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.blur
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.telronix.ui.theme.Tone

/** What the loader shows of a video while it opens. [soft] blurs a picture too small to fill the screen sharply. */
@Immutable
class LoaderContent(val title: String, val detail: String, val thumbnail: ImageBitmap?, val soft: Boolean)

/**
 * The loader's picture and words for a video: its title, then the release name (when the file or
 * the caption's first line says more than the title) and its length.
 */
@Composable
fun rememberLoaderContent(
    fileName: String,
    releaseCaption: String,
    videoTitle: String,
    durationSeconds: Int,
    thumbnail: ImageBitmap?,
    thumbnailWidthPx: Int,
): LoaderContent = remember(fileName, releaseCaption, videoTitle, durationSeconds, thumbnail, thumbnailWidthPx) {
    val release = releaseCaption.lineSequence().firstOrNull { it.isNotBlank() }?.trim() ?: fileName
    val length = durationSeconds.takeIf { it > 0 }?.let { s ->
        if (s >= 3600) "%d:%02d:%02d".format(s / 3600, s / 60 % 60, s % 60) else "%d:%02d".format(s / 60, s % 60)
    }
    LoaderContent(
        title = videoTitle.ifBlank { fileName },
        detail = listOfNotNull(release.takeIf { it.isNotBlank() && it != videoTitle }, length).joinToString(" · "),
        thumbnail = thumbnail,
        // Stretched past twice its width, a thumbnail shows its pixels; blurred, it still sets the mood.
        soft = thumbnail != null && thumbnail.width * 2 < thumbnailWidthPx,
    )
}

/** The opening screen: the video's picture dimmed behind its title, the opening line and what is happening. */
@Composable
fun PlayerLoader(content: LoaderContent, progress: Float, message: String, note: String?) {
    Box(Modifier.fillMaxSize().background(Color.Black), contentAlignment = Alignment.Center) {
        content.thumbnail?.let {
            Image(
                it, null,
                Modifier.fillMaxSize().alpha(0.35f).then(if (content.soft) Modifier.blur(24.dp) else Modifier),
                contentScale = ContentScale.Crop,
            )
        }
        Column(
            Modifier.widthIn(max = 560.dp).padding(32.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                content.title, style = MaterialTheme.typography.headlineSmall, color = Color.White,
                textAlign = TextAlign.Center, maxLines = 2, overflow = TextOverflow.Ellipsis,
            )
            if (content.detail.isNotEmpty()) {
                Text(content.detail, color = Color.White.copy(alpha = 0.7f), maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            LinearProgressIndicator(
                progress = { progress.coerceIn(0f, 1f) },
                modifier = Modifier.fillMaxWidth().padding(top = 12.dp),
                color = Tone.accent,
                trackColor = Color.White.copy(alpha = 0.2f),
            )
            Text(message, color = Color.White.copy(alpha = 0.85f), textAlign = TextAlign.Center)
            note?.let { Text(it, color = Color.White.copy(alpha = 0.6f), textAlign = TextAlign.Center) }
        }
    }
}
