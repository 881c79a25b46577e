package com.telronix.desktop.player

import com.telronix.data.ContentProtection
import com.telronix.data.EpisodeNeighbours
import com.telronix.data.EpisodeSteps
import com.telronix.data.MediaItem
import com.telronix.data.PageCache
import com.telronix.data.Td
import com.telronix.data.valueOrNull
import com.telronix.desktop.DesktopServices
import com.telronix.online.OnlineMetadata
import com.telronix.online.SkipSegment
import dev.g000sha256.tdl.TdlClient
import java.io.File
import java.util.Collections
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.plus
import org.openani.mediamp.source.MediaData
import org.openani.mediamp.source.UriMediaData

/**
 * A Telegram video for the player. A downloaded copy plays from the disk; otherwise the file streams
 * through TDLib while it downloads ([TdStreamBytes]), and a movie posted as several files
 * ([pieces]) streams as one ([JoinedStreamBytes]). With "download before playing" on, the whole file
 * is fetched first. Streamed files are claimed in the watch cache and let go on [release].
 */
class TelegramPlayerMedia(
    override val item: MediaItem,
    override val chatTitle: String,
    /** The rest of a movie split into several files, in order after [item]; empty for one file. */
    private val pieces: List<MediaItem> = emptyList(),
) : PlayerMedia {
    /** Downloaded share of the file, null while TDLib has not said. */
    internal val _downloaded = MutableStateFlow<Float?>(null)
    /** Runs the collector behind [downloaded]; cancelled on [release]. */
    private val downloadedWatch = Job(background.coroutineContext[Job])
    override val downloaded: StateFlow<Float> = _downloaded.map { it ?: 0f }.stateIn(background + downloadedWatch, SharingStarted.Eagerly, 0f)

    internal val _preparing = MutableStateFlow<String?>(null)
    override val preparing: StateFlow<String?> = _preparing.asStateFlow()

    override val savable: StateFlow<Boolean> = MutableStateFlow(item.canBeSaved)
    override val fromTelegram: Boolean get() = true

    @Volatile private var fetchingWhole = false
    /** Set by the stall panel's "Download first": each later [open] fetches the whole file first. */
    @Volatile internal var wholeFirst = false
    override val isDownload: Boolean get() = fetchingWhole

    /** File ids streamed now; each was reported to [ActiveStreams] once, by [openStream]. */
    private val streamed: MutableSet<Int> = Collections.synchronizedSet(mutableSetOf())
    private val jobs = mutableListOf<Job>()
    @Volatile private var local: File? = null

    override suspend fun open(): MediaData {
        val all = listOf(item) + pieces
        val files = all.map { downloadedFile(it.chatId, it.messageId) }
        if (pieces.isEmpty()) files[0]?.let { file ->
            local = file
            _downloaded.value = 1f
            return UriMediaData(file.path)
        }
        val client = Td.awaitAuthorizedSession().client
        val sources = all.mapIndexed { i, piece ->
            OpenJoinedSource(piece, files[i], Td.currentFileId(piece.chatId, piece.messageId, piece.fileId), piece.sizeBytes)
        }
        val rules = DesktopServices.watchCache
        if (pieces.isEmpty()) {
            val fileId = sources[0].fileId
            jobs += background.launch { watchDownload(fileId) }
            if (wholeFirst || shouldDownloadBeforePlaying()) {
                fetchingWhole = true
                try {
                    fetchWhole(fileId)
                } finally {
                    fetchingWhole = false
                }
            } else {
                makeRoomToStream(item, sources)
            }
            rules?.let { claimOpened(it, this, fileId) }
            return TdMediaData(openStream(sources, 0, 0L, client, streamed), uri())
        }
        makeRoomToStream(item, sources.filter { it.file == null })
        rules?.let { claimJoined(it, sources.filter { s -> s.file == null }, this) }
        notePlayedJoined(all, this)
        val joined = JoinedStreamBytes(
            sources.map { it.size },
            { index, from -> openStream(sources, index, from, client, streamed) },
            { index -> letGo(sources[index].fileId) },
        )
        return TdMediaData(joined, uri())
    }

    /** The name the renderer and cast receivers see; its last segment is the file name. */
    private fun uri(): String = "tg://${item.chatId}/${item.messageId}/${item.fileName.ifBlank { "${item.title}.mp4" }}"

    /** A stream this media no longer reads: reported closed, and its download stopped unless still in use. */
    private fun letGo(fileId: Int) {
        if (!streamed.remove(fileId)) return
        ActiveStreams.closed(fileId)
        background.launch { stopDownload(fileId) }
    }

    override suspend fun episodes(): EpisodeSteps =
        EpisodeNeighbours.of(item, PageCache().videos(item.chatId, limit = SIBLINGS).items)

    override fun episode(other: MediaItem): PlayerMedia = TelegramPlayerMedia(other, chatTitle)

    override suspend fun tdlibVersion(): String = TdlClient.TDL_VERSION

    override suspend fun messageLink(): String? =
        Td.awaitAuthorizedSession().client.getMessageLink(item.chatId, item.messageId, 0, 0, "", false, false)
            .valueOrNull?.link

    override suspend fun localFile(): File? = local

    /** A Telegram video can't be saved only when its chat protects its content. */
    override fun download(): String = ContentProtection.NOT_SAVABLE

    override suspend fun skipTimes(): List<SkipSegment> =
        OnlineMetadata.current?.let { com.telronix.desktop.player.skipTimes(it, this) }.orEmpty()

    override fun release() {
        jobs.forEach { it.cancel() }
        downloadedWatch.cancel()
        streamed.toList().forEach(::letGo)
    }

    private companion object {
        /** The latest videos of the chat among which the next and previous episodes are looked for. */
        const val SIBLINGS = 100
    }
}
