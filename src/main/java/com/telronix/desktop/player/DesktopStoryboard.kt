package com.telronix.desktop.player

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap

import com.telronix.data.StoryboardFiles
import com.telronix.data.StoryboardMap
import com.telronix.data.StoryboardMaps
import com.telronix.data.StoryboardTile
import com.telronix.data.Thumbnails
import com.telronix.platform.Logger

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

import org.jetbrains.skia.Image

/**
 * Feeds the scrub-preview storyboard on desktop: the thumbnail sprite image plus its
 * tile map, decoded and parsed once and shared.
 */
class DesktopStoryboard(
    val files: StoryboardFiles,
    /** Total duration, passed to the map parser. */
    val durationMs: () -> Long,
    /** Resolves a Thumbnails file id to a local path, or null when it is unavailable. */
    private val fetch: suspend (Int) -> String? = Thumbnails::file,
) {
    /**
     * Serializes loads so the sprite is fetched and decoded by one caller at a time; tileAt checks
     * its lock to avoid waiting behind it.
     */
    private val gate = Mutex()

    /** The decoded sprite and its parsed tile map, published together. */
    private val loaded = MutableStateFlow<Pair<ImageBitmap, StoryboardMap>?>(null)

    /**
     * Set once a load finishes without a usable storyboard, so later calls stop
     * retrying.
     */
    private var failed = false

    val ready: StateFlow<Pair<ImageBitmap, StoryboardMap>?> = loaded

    /**
     * Background warm: tries [load] a bounded number of times, waiting longer after
     * each miss, and stops as soon as it succeeds or the storyboard is marked failed.
     */
    suspend fun warm() {
        repeat(WARM_TRIES) { attempt ->
            if (load() != null || failed) return
            // Waits grow linearly: 3 s, 6 s, 9 s, 12 s, so four misses take about 30 s before
            // giving up.
            delay(WARM_RETRY_MS * (attempt + 1))
        }
    }

    /** The decoded sprite and the tile the playhead sits in, or null to fall back. */
    suspend fun tileAt(positionMs: Long): Pair<ImageBitmap, StoryboardTile>? {
        // While another load is running, don't wait for it; just fall back for now.
        val (image, map) = loaded.value ?: (if (gate.isLocked) null else load()) ?: return null
        val tile = map.tileAt(positionMs) ?: return null
        // A map can point past the sprite's edge; skip such tiles rather than draw them.
        if (tile.width <= 0 || tile.height <= 0) return null
        // For example, a tile at x = 320 with width 160 on a 400-wide sprite ends at 480 and is
        // skipped.
        if (tile.x + tile.width > image.width || tile.y + tile.height > image.height) return null
        return image to tile
    }

    private suspend fun load(): Pair<ImageBitmap, StoryboardMap>? {
        return gate.withLock {
            // A caller that queued on the lock may find the load already done by the caller ahead
            // of it.
            loaded.value?.let { return@withLock it }
            if (failed) return@withLock null
            // No sprite available yet; try again on a later call.
            val imagePath = fetch(files.imageFileId) ?: return@withLock null
            // A missing map file is tolerated: parsing then runs on empty text with only the size
            // hints.
            val mapPath = fetch(files.mapFileId)
            val decoded = withContext(Dispatchers.IO) {
                // Any read or decode error yields null, which marks the storyboard failed for good
                // below.
                runCatching {
                    val image = Image.makeFromEncoded(File(imagePath).readBytes()).toComposeImageBitmap()
                    val text = mapPath?.let { runCatching { File(it).readText() }.getOrNull() }.orEmpty()
                    image to StoryboardMaps.parse(
                        text = text,
                        tileWidthHint = files.tileWidth,
                        tileHeightHint = files.tileHeight,
                        imageWidth = image.width,
                        imageHeight = image.height,
                        durationMs = durationMs(),
                    )
                }.onFailure { Logger.w(TAG, "Storyboard could not be read", it) }.getOrNull()
            }
            if (decoded == null || decoded.second.isEmpty()) {
                // An empty map with no known duration yet may still parse later, so
                // only give up for good otherwise.
                if (durationMs() <= 0L && decoded != null) return@withLock null
                failed = true
                return@withLock null
            }
            // The image and map are published as one pair, so readers never see one without the
            // other.
            loaded.value = decoded
            decoded
        }
    }

    private companion object {
        const val TAG = "Storyboard"
        const val WARM_TRIES = 4
        const val WARM_RETRY_MS = 3_000L
    }
}
