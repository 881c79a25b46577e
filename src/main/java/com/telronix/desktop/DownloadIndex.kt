package com.telronix.desktop

import com.telronix.data.ResumeRecord
import com.telronix.data.SettingsStore
import com.telronix.data.Td
import com.telronix.data.writeAtomically
import com.telronix.desktop.player.ActiveStreams
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * The finished downloads: their records in the settings, and the files on disk.
 *
 * Each folder that holds downloads also keeps a small index of its own ([SIDECAR]: file name to
 * record), so files carried to another place (a moved or adopted storage folder) can be listed
 * again with their chat and message. Files on disk that no record points at are [unlisted] until
 * the user keeps or discards them.
 */
object DownloadIndex {
    private const val SIDECAR = ".telronix-index.json"

    private val _unlisted = MutableStateFlow<List<File>>(emptyList())
    /** Files found in the Downloads folder by [scan] that no download points at. */
    val unlisted: StateFlow<List<File>> = _unlisted.asStateFlow()

    /** Lists a finished download, in the settings and in its folder's own index. */
    suspend fun add(settings: SettingsStore, record: ResumeRecord) {
        val before = settings.downloadsNow().firstOrNull { it.key == record.key }?.let(::present)
        settings.recordDownload(record)
        record.localPath?.let(::File)?.let { file ->
            note(file, record)
            // A scan may have caught the file between its move and this line.
            _unlisted.update { list -> list.filter { it.absoluteFile != file.absoluteFile } }
            // The same video downloaded again: its older file would be listed by nothing.
            if (before != null && before.absoluteFile != file.absoluteFile && before.delete()) note(before, null)
        }
    }

    /**
     * Removes a download: its file and its record. False, with nothing removed, while a stream
     * reads the file or when the file can't be deleted (held open elsewhere).
     */
    suspend fun delete(settings: SettingsStore, record: ResumeRecord): Boolean = withContext(Dispatchers.IO) {
        if (ActiveStreams.isOpen(record.fileId)) return@withContext false
        val file = record.localPath?.let(::File)
        if (file != null) {
            if (file.exists() && !file.delete()) return@withContext false
            note(file, null)
        } else {
            // An older download still in TDLib's cache.
            runCatching { Td.deleteFile(Td.currentFileId(record.chatId, record.messageId, record.fileId)) }
        }
        settings.removeDownload(record.chatId, record.messageId)
        true
    }

    /** The ids ("chat:message") of the downloads whose file is on disk. */
    suspend fun presentIds(settings: SettingsStore): Set<String> = withContext(Dispatchers.IO) {
        settings.downloadsNow().filter { present(it) != null }.map { it.key }.toSet()
    }

    /** The downloaded file of a video, or null when there is none on disk. */
    suspend fun fileFor(settings: SettingsStore, chatId: Long, messageId: Long): File? =
        settings.downloadsNow().firstOrNull { it.chatId == chatId && it.messageId == messageId }?.let(::present)

    private fun present(record: ResumeRecord): File? = record.localPath?.let(::File)?.takeIf { it.isFile }

    /** What [records]' files take on disk. */
    fun bytesOnDisk(records: List<ResumeRecord>): Long = records.sumOf { present(it)?.length() ?: 0L }

    /**
     * Looks through the Downloads folder for files no download points at, publishes them as
     * [unlisted] and returns them.
     */
    suspend fun scan(settings: SettingsStore): List<File> = withContext(Dispatchers.IO) {
        val listed = settings.downloadsNow().mapNotNull { it.localPath?.let { p -> File(p).absoluteFile } }.toSet()
        val found = DesktopPaths.downloadsDir.listFiles { f -> f.isFile && !f.isHidden && !f.name.startsWith(".") }
            .orEmpty().filter { it.absoluteFile !in listed }.sortedBy { it.name }
        _unlisted.value = found
        found
    }

    /**
     * Lists an unlisted [file]: under its chat and message when its folder's index knows it, else
     * as a file of this computer alone (chat 0, a message id made from its name).
     */
    suspend fun keep(settings: SettingsStore, file: File) = withContext(Dispatchers.IO) {
        val known = sidecar(file.parentFile).optJSONObject(file.name)?.let { runCatching { ResumeRecord.of(it) }.getOrNull() }
        val record = (known ?: ResumeRecord(0, -(file.name.hashCode().toLong() and 0x7fffffff) - 1, 0, file.nameWithoutExtension,
            fileName = file.name, sizeBytes = file.length())).copy(localPath = file.absolutePath)
        add(settings, record)
    }

    /** Deletes an unlisted [file]; false when it could not be deleted. */
    suspend fun discard(file: File): Boolean = withContext(Dispatchers.IO) {
        val gone = !file.exists() || file.delete()
        if (gone) {
            note(file, null)
            _unlisted.update { it - file }
        }
        gone
    }

    /** Carries a download's line from its old folder's index to the one of [to], after a move. */
    suspend fun moved(settings: SettingsStore, record: ResumeRecord, to: File) {
        record.localPath?.let { note(File(it), null) }
        settings.setDownloadPath(record.chatId, record.messageId, to.absolutePath)
        note(to, record.copy(localPath = to.absolutePath))
    }

    private fun sidecar(dir: File?): JSONObject =
        dir?.let { runCatching { JSONObject(File(it, SIDECAR).readText()) }.getOrNull() } ?: JSONObject()

    /** Writes (or, with a null [record], removes) [file]'s line in its folder's index. */
    private fun note(file: File, record: ResumeRecord?) {
        val dir = file.parentFile ?: return
        synchronized(this) {
            val index = sidecar(dir)
            if (record == null) index.remove(file.name) else index.put(file.name, record.json())
            runCatching { writeAtomically(File(dir, SIDECAR), index.toString(1)) }
        }
    }
}
