package com.telronix.data

import com.telronix.i18n.L
import dev.g000sha256.tdl.dto.Message
import dev.g000sha256.tdl.dto.MessageVideo
import java.util.Locale

/**
 * One video posted in a Telegram chat, as the app lists, plays and downloads it.
 *
 * [fileId] is TDLib's id of the video file in this session (it can change; see [Td.currentFileId]).
 * The naming facts ([qualityTags], [code]) are read from the file name and caption by [MediaMapper].
 */
data class MediaItem(
    val chatId: Long,
    val messageId: Long,
    val fileId: Int,
    val title: String,
    val fileName: String = "",
    val caption: String = "",
    val sizeBytes: Long = 0,
    val durationSec: Int = 0,
    val width: Int = 0,
    val height: Int = 0,
    /** Unix seconds the message was posted. */
    val date: Int = 0,
    val thumbnailFileId: Int = 0,
    val miniThumbnail: ByteArray? = null,
    /** False in chats that protect their content; such videos may be played but not saved. */
    val canBeSaved: Boolean = true,
    /** Whether the whole file is already in TDLib's files folder. */
    val onDevice: Boolean = false,
    /** Telegram's other encodings of the same video ([TelegramQualities]). */
    val qualities: List<TelegramQuality> = emptyList(),
    /** Every copy of the same film, this one included, when several were posted. */
    val versions: List<MediaItem> = emptyList(),
) {
    /** Stable across sessions, unlike [fileId]. */
    val id: String get() = "$chatId:$messageId"

    // Parsed once per instance; names are immutable.
    private val named by lazy { MediaMapper.parse(fileName.ifBlank { title }, height) }

    /** Quality words found in the name or implied by the height, best first ("4K", "HDR"...). */
    val qualityTags: List<String> get() = named.tags

    /** The episode code ("S01E02"), or null for a film or a clip. */
    val code: String? get() = named.code
}

/**
 * Turns TDLib messages into [MediaItem]s and reads titles, episode numbers, years and quality out of
 * release-style file names ("The.Expanse.S02E05.1080p.WEB-DL.mkv").
 */
object MediaMapper {

    /** What a file name says about its video. */
    data class Named(
        val title: String,
        val season: Int? = null,
        val episode: Int? = null,
        val year: Int? = null,
        val tags: List<String> = emptyList(),
    ) {
        val code: String? get() = episode?.let { "S%02dE%02d".format(Locale.ROOT, season ?: 1, it) }
    }

    // Dots separate words in release names; a dot between digits ("5.1") stays.
    private val WORD_DOT = Regex("""(?<!\d)\.|\.(?!\d)""")
    private val SPACES = Regex("""\s+""")
    private val EXTENSION = Regex("""\.(mkv|mp4|m4v|avi|mov|webm|ts|wmv|flv)$""", RegexOption.IGNORE_CASE)
    private val EPISODE = Regex("""\b[Ss](\d{1,2})\s?[Ee](\d{1,3})\b|\b(\d{1,2})x(\d{2})\b""")
    private val YEAR = Regex("""[(\[]?\b(19[2-9]\d|20\d\d)\b[)\]]?""")
    // Order matters: the first tag found is the one cards show.
    private val TAGS = listOf(
        "4K" to Regex("""\b(2160p|4k|uhd)\b""", RegexOption.IGNORE_CASE),
        "1080p" to Regex("""\b1080[pi]\b""", RegexOption.IGNORE_CASE),
        "720p" to Regex("""\b720p\b""", RegexOption.IGNORE_CASE),
        "480p" to Regex("""\b(480p|576p|dvdrip)\b""", RegexOption.IGNORE_CASE),
        "HDR" to Regex("""\b(hdr10?\+?|hdr|dolby ?vision|dv)\b""", RegexOption.IGNORE_CASE),
        "HEVC" to Regex("""\b(hevc|x265|h ?265)\b""", RegexOption.IGNORE_CASE),
    )
    // Release noise that ends a title when no year or episode does.
    private val NOISE = Regex("""\b(web-?dl|web-?rip|bluray|blu-ray|brrip|hdtv|dvdrip|x264|h ?264|aac|ac3|dts)\b""", RegexOption.IGNORE_CASE)

    /** Reads [name]; [height] fills in a resolution tag when the name has none. */
    fun parse(name: String, height: Int = 0): Named {
        val plain = name.replace(EXTENSION, "").replace('_', ' ')
            .replace(WORD_DOT, " ")
        val tags = TAGS.filter { (_, re) -> re.containsMatchIn(plain) }.map { it.first }.toMutableList()
        if (tags.none { it.endsWith("p") || it == "4K" } && height > 0) {
            resolutionTag(height)?.let { tags.add(0, it) }
        }
        val episode = EPISODE.find(plain)
        // A year at the very start is part of the title ("1917", "2012").
        val year = YEAR.findAll(plain).firstOrNull { it.range.first > 0 }
        val cut = listOfNotNull(
            episode?.range?.first,
            year?.range?.first,
            TAGS.mapNotNull { it.second.find(plain)?.range?.first }.minOrNull(),
            NOISE.find(plain)?.range?.first,
            plain.indexOf('[').takeIf { it > 0 },
        ).minOrNull() ?: plain.length
        val title = clean(plain.substring(0, cut)).ifBlank { clean(plain) }
        return Named(
            title = title,
            season = episode?.let { (it.groupValues[1].ifEmpty { it.groupValues[3] }).toInt() },
            episode = episode?.let { (it.groupValues[2].ifEmpty { it.groupValues[4] }).toInt() },
            year = year?.groupValues?.get(1)?.toInt(),
            tags = tags,
        )
    }

    private fun clean(text: String) = text.replace(SPACES, " ").trim(' ', '-', '–', '(', '[', '.', ',')

    private fun resolutionTag(height: Int): String? = when {
        height >= 2000 -> "4K"
        height >= 1000 -> "1080p"
        height >= 700 -> "720p"
        height >= 400 -> "480p"
        else -> null
    }

    /** The key under which copies of one title group, whatever their case or punctuation. */
    fun titleKey(title: String): String = title.lowercase(Locale.ROOT).replace(Regex("""[^\p{L}\p{N}]+"""), " ").trim()

    /** A byte count for people: "700 MB", "1.4 GB". */
    fun formatSize(bytes: Long): String {
        if (bytes < 1024) return "$bytes B"
        val units = listOf("KB", "MB", "GB", "TB")
        var value = bytes / 1024.0
        var unit = 0
        while (value >= 1024 && unit < units.lastIndex) {
            value /= 1024
            unit++
        }
        // One decimal below 10 ("1.4 GB"), none above ("700 MB").
        return if (value < 10) "%.1f %s".format(Locale.ROOT, value, units[unit]) else "${value.toLong()} ${units[unit]}"
    }

    /** The video of [message], or null when it holds no video. */
    fun fromMessage(message: Message): MediaItem? {
        val content = message.content as? MessageVideo ?: return null
        val video = content.video
        val caption = content.caption.text
        val fileName = video.fileName
        // A camera upload has no file name; the caption's first line names it then.
        val title = when {
            fileName.isNotBlank() -> parse(fileName).title
            caption.isNotBlank() -> caption.lineSequence().first().take(80).trim()
            else -> L.untitledVideo(message.id shr 20)
        }
        return MediaItem(
            chatId = message.chatId,
            messageId = message.id,
            fileId = video.video.id,
            title = title,
            fileName = fileName,
            caption = caption,
            sizeBytes = video.video.size.takeIf { it > 0 } ?: video.video.expectedSize,
            durationSec = video.duration,
            width = video.width,
            height = video.height,
            date = message.date,
            thumbnailFileId = video.thumbnail?.file?.id ?: 0,
            miniThumbnail = video.minithumbnail?.data,
            canBeSaved = message.canBeSaved,
            onDevice = video.video.local.isDownloadingCompleted,
            qualities = TelegramQualities.of(content),
        )
    }
}

/** One encoding Telegram offers of a video: the upload itself or one of its re-encodes. */
data class TelegramQuality(
    val fileId: Int,
    val height: Int,
    val sizeBytes: Long,
    val upload: Boolean,
) {
    val label: String get() = if (height > 0) "${height}p" else "?"
}

/** The encodings of a Telegram video: the upload first, then the smaller re-encodes by height. */
object TelegramQualities {

    fun of(content: MessageVideo): List<TelegramQuality> {
        val upload = content.video.video
        val others = content.alternativeVideos.map {
            TelegramQuality(it.video.id, it.height, it.video.size, upload = false)
        }
        // Only worth a menu when Telegram offers more than the upload.
        if (others.isEmpty()) return emptyList()
        return listOf(TelegramQuality(upload.id, content.video.height, upload.size, upload = true)) +
            others.sortedByDescending { it.height }
    }

    /**
     * [item] as its upload: progress and history are kept per upload, so a re-encode the player
     * switched to maps back to the file that was posted.
     */
    fun upload(item: MediaItem): MediaItem {
        val upload = item.qualities.firstOrNull { it.upload } ?: return item
        return if (upload.fileId == item.fileId) item else item.copy(fileId = upload.fileId, sizeBytes = upload.sizeBytes)
    }
}
