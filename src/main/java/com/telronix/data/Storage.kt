package com.telronix.data

import com.telronix.i18n.L
import com.telronix.platform.copyCounting
import java.io.File
import java.io.IOException
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.StandardCopyOption

/** Free and total bytes of the volume holding a folder; both zero when the system won't say. */
data class DiskInfo(val freeBytes: Long, val totalBytes: Long) {
    companion object {
        /** Measured at [dir], or at its nearest folder that exists: a folder may not be made yet. */
        fun of(dir: File): DiskInfo {
            val at = generateSequence(dir.absoluteFile) { it.parentFile }.firstOrNull { it.exists() } ?: return DiskInfo(0, 0)
            return DiskInfo(at.usableSpace, at.totalSpace)
        }

        fun freeBytesAt(dir: File): Long = of(dir).freeBytes

        /** "12 GB free"; blank while the figure is unknown (zero). */
        fun freeLabel(bytes: Long): String = if (bytes <= 0) "" else "${L.formatter.size(bytes)} free"
    }
}

/** Moving finished files out of TDLib's cache into the Downloads folder, and naming them there. */
object DownloadFiles {
    private val UNSAFE = Regex("""[\\/:*?"<>|\p{Cntrl}]""")

    /**
     * TDLib's word on the file, checked against the disk: a file it calls complete but that is gone
     * or empty (deleted by hand) counts as missing.
     */
    suspend fun localAvailability(files: TdFiles, fileId: Int): LocalFileAvailability {
        val said = files.localFileAvailability(fileId)
        if (said != LocalFileAvailability.Complete) return said
        val path = files.localPathAnyway(fileId) ?: return LocalFileAvailability.Missing
        return if (File(path).let { it.isFile && it.length() > 0 }) said else LocalFileAvailability.Missing
    }

    /** [title] as a file name every system accepts: no separators or reserved marks, no trailing dots. */
    fun safeName(title: String): String =
        title.replace(UNSAFE, " ").replace(Regex("\\s+"), " ").trim().trimEnd('.', ' ').take(180).ifBlank { "video" }

    /** [name] in [dir], or "name (2).ext", "name (3).ext"... when it is taken. */
    fun freeName(dir: File, name: String): File {
        val base = name.substringBeforeLast('.').ifEmpty { name }
        val ext = name.substring(base.length)
        return generateSequence(1) { it + 1 }.map { File(dir, if (it == 1) name else "$base ($it)$ext") }.first { !it.exists() }
    }

    /**
     * Moves [source] into [dir] as [name] (given the source's extension when it has none), under a
     * free name. A rename when both are on one volume; otherwise a copy reported to [progress]
     * (bytes copied, total), checked by size, then the source is deleted.
     */
    fun moveIntoDownloads(source: File, dir: File, name: String, progress: (Long, Long) -> Unit): File {
        if (!source.isFile) throw IOException("${source.path} is not there")
        if (!dir.isDirectory && !dir.mkdirs()) throw IOException("Can't make the folder ${dir.path}")
        val withExt = if (name.contains('.') || source.extension.isEmpty()) name else "$name.${source.extension}"
        val dest = freeName(dir, withExt)
        val total = source.length()
        try {
            Files.move(source.toPath(), dest.toPath(), StandardCopyOption.ATOMIC_MOVE)
            progress(total, total)
            return dest
        } catch (_: AtomicMoveNotSupportedException) {
            // Another volume: copy below.
        } catch (_: java.nio.file.FileSystemException) {
        }
        try {
            source.inputStream().use { input ->
                dest.outputStream().use { output -> copyCounting(input, output, 1 shl 20) { progress(it, total) } }
            }
            if (dest.length() != total) throw IOException("The copy of ${source.name} came out short")
        } catch (e: Throwable) {
            dest.delete()
            throw e
        }
        source.delete()
        return dest
    }

    /** Whether [a] and [b] (or their nearest folders that exist) are on the same volume. */
    fun sameStore(a: File, b: File): Boolean {
        fun store(f: File) = generateSequence(f.absoluteFile) { it.parentFile }.firstOrNull { it.exists() }
            ?.let { runCatching { Files.getFileStore(it.toPath()) }.getOrNull() }
        val sa = store(a) ?: return false
        return sa == store(b)
    }
}

/** The storage card's chart: what each kind of data takes, and the volume it sits on. */
object StorageChart {
    data class Figures(
        val downloadsBytes: Long,
        val partialBytes: Long,
        val cacheBytes: Long,
        val otherBytes: Long,
        val picturesBytes: Long,
        val totalBytes: Long,
        val freeBytes: Long,
    )
}

/**
 * Moving the app's storage (downloads and TDLib's cache) to a folder the user picks: what must
 * move, whether the place will do, and the words of the confirmation.
 */
object StorageRelocationPlan {
    /** The folder made inside a picked root (the same name as DesktopPaths.APP_FOLDER). */
    private const val APP_FOLDER = "TelroNix"
    private val FAT = setOf("vfat", "fat", "fat12", "fat16", "fat32", "msdos")

    /** What is known of a picked root. [alreadyOurs]: it holds a TelroNix folder from before. */
    data class Candidate(
        val root: File,
        val writable: Boolean,
        val freeBytes: Long,
        val filesystem: String,
        val alreadyOurs: Boolean,
    )

    sealed interface Verdict {
        data class Refused(val reason: String) : Verdict
        /** [adopt]: use the folder found there; [warning]: a caution shown with the confirmation. */
        data class Allowed(val adopt: Boolean, val warning: String?) : Verdict
    }

    fun size(bytes: Long): String = L.formatter.size(bytes)

    fun appFolder(root: File): File = File(root, APP_FOLDER)

    /** The downloads that have a file on disk outside [target]: the ones a move must carry. */
    fun toMove(downloads: List<ResumeRecord>, target: File): List<ResumeRecord> = downloads.filter { r ->
        val file = r.localPath?.let(::File) ?: return@filter false
        file.isFile && file.absoluteFile.parentFile != target.absoluteFile
    }

    /**
     * Whether [target] can take the storage: it must be writable, must not sit inside (or hold)
     * the folders in use now ([current]), must differ from [currentRoot], and must have
     * [requiredBytes] free (a zero free figure is unknown and passes). A FAT drive is allowed with
     * a warning: it can't hold files over 4 GB.
     */
    fun validate(target: Candidate, current: List<File>, currentRoot: File?, requiredBytes: Long): Verdict {
        val base = appFolder(target.root).absoluteFile
        if (currentRoot != null && currentRoot.absoluteFile == target.root.absoluteFile) {
            return Verdict.Refused(L.storageAlreadyIn(target.root.path))
        }
        if (!target.writable) return Verdict.Refused(L.storageNotWritable)
        if (current.any { inside(base, it.absoluteFile) || inside(it.absoluteFile, base) }) {
            return Verdict.Refused(L.storageInsideCurrent)
        }
        if (target.freeBytes in 1..<requiredBytes) {
            return Verdict.Refused(L.storageDriveTooSmall(size(target.freeBytes), size(requiredBytes)))
        }
        val warning = if (target.filesystem.lowercase() in FAT) L.storageFatWarning else null
        return Verdict.Allowed(target.alreadyOurs, warning)
    }

    private fun inside(dir: File, of: File): Boolean = generateSequence(dir) { it.parentFile }.any { it == of }

    /** The confirmation's title and body. */
    fun confirmText(
        destination: String,
        downloadsDestination: String,
        cacheDestination: String,
        downloadCount: Int,
        downloadBytes: Long,
        cacheBytes: Long,
        adopt: Boolean,
    ): Pair<String, String> {
        val title = if (adopt) L.storageAdoptTitle(destination) else L.storageMoveTitle(destination)
        val downloads = if (downloadCount == 0) L.storageNoDownloadsToMove else
            L.storageDownloadsMove(downloadCount, size(downloadBytes), downloadsDestination)
        val cache = L.storageCacheMoves(size(cacheBytes), cacheDestination)
        return title to listOfNotNull(downloads, cache, L.storageAdoptAdds.takeIf { adopt }).joinToString(" ")
    }
}
