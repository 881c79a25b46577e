package com.telronix.data

import dev.g000sha256.tdl.dto.MessageVideo

/**
 * A video's storyboard as Telegram sends it: a sprite of small previews ([imageFileId]), each
 * [tileWidth] x [tileHeight], and a map file ([mapFileId]) that says which tile shows which time.
 */
data class StoryboardFiles(val imageFileId: Int, val mapFileId: Int, val tileWidth: Int, val tileHeight: Int) {
    companion object {
        /** The storyboard of [item]'s message, the largest one when there are several; null without one. */
        suspend fun of(item: MediaItem): StoryboardFiles? {
            val message = Td.client.getMessage(item.chatId, item.messageId).valueOrNull ?: return null
            val board = (message.content as? MessageVideo)?.storyboards?.maxByOrNull { it.width } ?: return null
            return StoryboardFiles(board.storyboardFile.id, board.mapFile.id, board.width, board.height)
        }
    }
}

/** One preview's place in the sprite, in pixels. */
data class StoryboardTile(val x: Int, val y: Int, val width: Int, val height: Int)

/** Which tile covers which time: each tile from its start until the next one's. */
class StoryboardMap(private val starts: List<Pair<Long, StoryboardTile>>) {
    fun isEmpty(): Boolean = starts.isEmpty()

    /** The tile whose stretch holds [positionMs]; the first one before it starts. */
    fun tileAt(positionMs: Long): StoryboardTile? =
        starts.lastOrNull { it.first <= positionMs }?.second ?: starts.firstOrNull()?.second
}

/** Reads storyboard map files. */
object StoryboardMaps {
    private val CUE = Regex("""^\s*([\d:.]+)\s*-->\s*([\d:.]+)""")
    private val XYWH = Regex("""#xywh=(\d+),(\d+),(\d+),(\d+)""")

    /**
     * The map in [text]: WebVTT cues whose lines point into the sprite (`#xywh=x,y,w,h`). Without
     * cues, the sprite is read as a grid of [tileWidthHint] x [tileHeightHint] tiles, left to right
     * and top to bottom, spread evenly over [durationMs]; empty while the duration is unknown.
     */
    fun parse(
        text: String,
        tileWidthHint: Int,
        tileHeightHint: Int,
        imageWidth: Int,
        imageHeight: Int,
        durationMs: Long,
    ): StoryboardMap {
        val cues = mutableListOf<Pair<Long, StoryboardTile>>()
        var start: Long? = null
        for (line in text.lineSequence()) {
            CUE.find(line)?.let { start = clockMs(it.groupValues[1]) }
            val at = start ?: continue
            val box = XYWH.find(line) ?: continue
            val (x, y, w, h) = box.groupValues.drop(1).map(String::toInt)
            cues += at to StoryboardTile(x, y, w, h)
            start = null
        }
        if (cues.isNotEmpty()) return StoryboardMap(cues.sortedBy { it.first })
        if (tileWidthHint <= 0 || tileHeightHint <= 0 || durationMs <= 0) return StoryboardMap(emptyList())
        val columns = imageWidth / tileWidthHint
        val count = columns * (imageHeight / tileHeightHint)
        if (count == 0) return StoryboardMap(emptyList())
        // With 100 tiles over 500 s, tile 7 covers 35 s to 40 s.
        return StoryboardMap(
            List(count) { i ->
                durationMs * i / count to
                    StoryboardTile(i % columns * tileWidthHint, i / columns * tileHeightHint, tileWidthHint, tileHeightHint)
            },
        )
    }

    /** "01:02:03.500" or "02:03.5" in milliseconds; null for anything else. */
    private fun clockMs(text: String): Long? {
        val parts = text.split(':')
        val seconds = parts.last().toDoubleOrNull() ?: return null
        val whole = parts.dropLast(1).map { it.toLongOrNull() ?: return null }.fold(0L) { acc, v -> acc * 60 + v }
        return whole * 60_000 + (seconds * 1000).toLong()
    }
}
