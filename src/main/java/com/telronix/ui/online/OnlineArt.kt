package com.telronix.ui.online

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.key
import androidx.compose.runtime.produceState
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.Dp
import com.telronix.data.FeaturedPick
import com.telronix.data.MediaItem
import com.telronix.data.VideoCorrections
import com.telronix.online.MetaInfo
import com.telronix.online.OnlineMetadata
import com.telronix.platform.LruMap
import com.telronix.ui.theme.Tone
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import org.jetbrains.skia.Image as SkiaImage

/** Whether [OnlineArt] shows online posters here; Home turns it on for its cards ([OnHome]). */
val localOnlineArt = staticCompositionLocalOf { false }

// Decoded pictures by address, shared by every card; the bytes stay in the metadata cache.
private val pictures = LruMap<String, ImageBitmap>(64)

private suspend fun load(online: OnlineMetadata, url: String): ImageBitmap? = pictures[url] ?: runCatching {
    online.picture(url)?.let { SkiaImage.makeFromEncoded(it).toComposeImageBitmap() }
}.getOrNull()?.also { pictures[url] = it }

/** The picture at [url]; null while it loads, or when there is none. */
@Composable
private fun rememberPicture(url: String?): ImageBitmap? {
    val online = OnlineMetadata.current
    return produceState(url?.let { pictures[it] }, url) {
        value = url?.let { pictures[it] }
        if (url != null && value == null && online != null) value = load(online, url)
    }.value
}

/** What [item] matched online, looked up again when a correction or the setting changes. */
@Composable
private fun rememberMatch(item: MediaItem, show: Boolean): OnlineMetadata.Match? {
    val online = OnlineMetadata.current ?: return null
    val enabled = online.settings.collectAsState().value.enabled
    val fix = VideoCorrections.state.collectAsState().value[item.id]
    return key(item.id) {
        produceState(if (enabled) online.peek(item, show) else null, item.id, show, enabled, fix) {
            // Offline, what was shown stays.
            value = if (enabled) runCatching { online.match(item, show) }.getOrElse { value } else null
        }.value
    }
}

/** What the shared matcher resolved for [item], for the detail pane. */
@Composable
fun rememberMatched(item: MediaItem): OnlineMetadata.Match? = rememberMatch(item, item.code != null)

/** The online details of [item], looked up as a show when [show]. */
@Composable
fun rememberMeta(item: MediaItem, show: Boolean): MetaInfo? = rememberMatch(item, show)?.info

/** [item]'s online poster where [localOnlineArt] is on and one is found; [fallback] otherwise. */
@Composable
fun OnlineArt(item: MediaItem, modifier: Modifier = Modifier, fallback: @Composable () -> Unit) {
    val poster = if (localOnlineArt.current) rememberPicture(rememberMatched(item)?.info?.posterUrl) else null
    if (poster == null) fallback() else Image(poster, null, modifier, contentScale = ContentScale.Crop)
}

/** The picture at [url] filling [modifier], on the surface colour while it loads or when there is none. */
@Composable
fun OnlinePicture(url: String?, modifier: Modifier) {
    Box(modifier.background(Tone.surfaceHigh)) {
        rememberPicture(url)?.let { Image(it, null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop) }
    }
}

/** The work's title logo within the given size, or [title] in words while there is none. */
@Composable
fun TitleArt(meta: MetaInfo?, maxWidth: Dp, maxHeight: Dp, title: @Composable () -> Unit) {
    val logo = rememberPicture(meta?.logoUrl)
    if (logo == null) title()
    else Image(logo, meta?.title, Modifier.sizeIn(maxWidth = maxWidth, maxHeight = maxHeight), Alignment.CenterStart, ContentScale.Fit)
}

/** Fetches the logos of the carousel pages beside [current], so a page turn shows its logo at once. */
@Composable
fun PrefetchTitleLogos(logos: List<Pair<MediaItem, Boolean>>, current: Int) {
    val online = OnlineMetadata.current ?: return
    LaunchedEffect(logos, current) {
        if (logos.isEmpty()) return@LaunchedEffect
        for (page in listOf(current + 1, current - 1)) {
            val (item, show) = logos[Math.floorMod(page, logos.size)]
            runCatching { online.match(item, show)?.info?.logoUrl?.let { load(online, it) } }
        }
    }
}

/**
 * Looks the first [limit] of [picks] up online, side by side in [scope], and returns the keys of
 * those that matched with a backdrop to show; the carousel keeps only those.
 */
suspend fun completeFeatured(picks: List<FeaturedPick>, scope: CoroutineScope, limit: Int): Set<String> {
    val online = OnlineMetadata.current ?: return emptySet()
    return picks.take(limit).map { pick ->
        scope.async { pick.key.takeIf { runCatching { online.match(pick.item, pick.isShow) }.getOrNull()?.info?.wideUrl != null } }
    }.awaitAll().filterNotNull().toSet()
}
