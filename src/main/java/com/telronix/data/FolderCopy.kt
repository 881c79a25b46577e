package com.telronix.data

import com.telronix.i18n.L
import com.telronix.platform.copyCounting
import java.io.File
import java.io.OutputStream

/**
 * Saving downloads into a folder the user picks: which of the chosen ones may go, the plan
 * shown before copying, the progress while copying and what came of it.
 */
object FolderCopy {
    /** Why a copy stopped before the end. */
    enum class Stop { Cancelled, FolderLost, NoRoom }

    /** [copy] may be copied; the others are counted: protected by their chat, or not downloaded. */
    data class Sorted<T>(val copy: List<T>, val forbidden: Int, val unfinished: Int)

    /**
     * The reviewed plan: [items] newest first, [fitting] the newest of them that fit in
     * [freeBytes] (all of them while the free space is unknown).
     */
    data class Plan<T>(
        val folder: String,
        val items: List<T>,
        val fitting: List<T>,
        val totalBytes: Long,
        val freeBytes: Long?,
        val forbidden: Int,
        val unfinished: Int,
    ) {
        val fitsAll: Boolean get() = fitting.size == items.size
    }

    data class Progress(
        val done: Int,
        val total: Int,
        val currentTitle: String,
        val fraction: Float,
        val bytesDone: Long,
        val bytesTotal: Long,
    )

    data class Failure(val title: String, val reason: String)

    /**
     * What a copy came to. [verifiedKeys] are the items whose copy was read back at full size: only
     * those may be removed from Downloads ([removed]; [kept] when that was refused or unverified).
     */
    data class Outcome(
        val folder: String,
        val copied: Int,
        val stop: Stop? = null,
        val notReached: Int = 0,
        val skippedForbidden: Int = 0,
        val skippedNotDownloaded: Int = 0,
        val failed: List<Failure> = emptyList(),
        val verifiedKeys: List<String> = emptyList(),
        val removed: Int = 0,
        val kept: Int = 0,
    )

    /** FAT's file systems, whose files end at 4 GiB less one byte (exFAT has no such limit). */
    fun isFat(type: String): Boolean = type.lowercase() in setOf("vfat", "fat", "fat12", "fat16", "fat32", "msdos", "umsdos")

    /** Splits [chosen] into what may be copied and what is skipped, and why. */
    suspend fun <T> sort(chosen: List<T>, downloaded: (T) -> Boolean, allowed: suspend (T) -> Boolean): Sorted<T> {
        val copy = ArrayList<T>()
        var forbidden = 0
        var unfinished = 0
        for (c in chosen) when {
            !downloaded(c) -> unfinished++
            !allowed(c) -> forbidden++
            else -> copy += c
        }
        return Sorted(copy, forbidden, unfinished)
    }

    /** Orders [items] newest first and takes, in that order, those that fit in [freeBytes]. */
    fun <T> plan(
        items: List<T>,
        folderLabel: String,
        freeBytes: Long?,
        sourceForbidden: Int,
        sourceUnfinished: Int,
        sizeOf: (T) -> Long,
        newestOf: (T) -> Long,
    ): Plan<T> {
        val ordered = items.sortedByDescending(newestOf)
        var room = freeBytes ?: Long.MAX_VALUE
        val fitting = ordered.filter { item -> (sizeOf(item) <= room).also { if (it) room -= sizeOf(item) } }
        return Plan(folderLabel, ordered, fitting, ordered.sumOf(sizeOf), freeBytes, sourceForbidden, sourceUnfinished)
    }
}

/** The copy itself, over any folder that can make, write and measure files ([Folder]). */
object FolderCopyIo {
    /** One file to copy: [name] in the folder, [title] to show, [key] to match it back to its download. */
    data class Source(val file: File, val name: String, val title: String, val tdlibKey: String, val key: String)

    /** A folder files are copied into, through handles of type [H]. Each call may throw. */
    interface Folder<H> {
        val label: String
        fun writable(): Boolean
        fun existing(): Collection<String>
        fun freeBytes(): Long?
        /** The largest file the folder's drive holds, or null when there is no such limit. */
        fun maxFileBytes(): Long?
        fun create(name: String, mimeType: String): H
        fun open(handle: H): OutputStream
        fun size(handle: H): Long?
        fun discard(handle: H)
        /** Whether [error] means the folder itself is gone or closed to us, so going on is useless. */
        fun lost(error: Throwable): Boolean
        /** Called once a copy is complete and checked. */
        fun finish(handle: H) {}
    }

    /**
     * Copies [items] into [folder] one by one under free names, each read back by size. Stops when
     * [cancelled], when the folder is lost or when the drive is full; a file too big for the
     * drive's format fails alone.
     */
    fun <H> copyAll(
        folder: Folder<H>,
        items: List<Source>,
        sourceForbidden: Int,
        sourceUnfinished: Int,
        cancelled: () -> Boolean,
        onProgress: (FolderCopy.Progress) -> Unit,
    ): FolderCopy.Outcome {
        val base = FolderCopy.Outcome(folder.label, 0, skippedForbidden = sourceForbidden, skippedNotDownloaded = sourceUnfinished)
        val taken = try {
            if (!folder.writable()) return base.copy(stop = FolderCopy.Stop.FolderLost, notReached = items.size)
            folder.existing().toMutableSet()
        } catch (e: Exception) {
            return base.copy(stop = FolderCopy.Stop.FolderLost, notReached = items.size)
        }
        val maxBytes = runCatching { folder.maxFileBytes() }.getOrNull()
        val bytesTotal = items.sumOf { it.file.length() }
        var bytesDone = 0L
        val failed = ArrayList<FolderCopy.Failure>()
        val verified = ArrayList<String>()
        var copied = 0
        fun outcome(stop: FolderCopy.Stop?, at: Int) =
            base.copy(copied = copied, stop = stop, notReached = items.size - at, failed = failed, verifiedKeys = verified)

        items.forEachIndexed { i, item ->
            if (cancelled()) return outcome(FolderCopy.Stop.Cancelled, i)
            val size = item.file.length()
            fun report(extra: Long) = onProgress(FolderCopy.Progress(i, items.size, item.title,
                if (bytesTotal > 0) ((bytesDone + extra).toFloat() / bytesTotal).coerceIn(0f, 1f) else 0f, bytesDone + extra, bytesTotal))
            report(0)
            if (maxBytes != null && size > maxBytes) {
                failed += FolderCopy.Failure(item.title, L.downloadsOverFat)
                bytesDone += size
                return@forEachIndexed
            }
            val free = runCatching { folder.freeBytes() }.getOrNull()
            if (free != null && free < size) return outcome(FolderCopy.Stop.NoRoom, i)
            val name = freeName(item.name, taken)
            var handle: H? = null
            try {
                val h = folder.create(name, mimeOf(name)).also { handle = it }
                taken += name
                folder.open(h).use { out ->
                    item.file.inputStream().use { input ->
                        // Checked before every read: before the first, and after each chunk.
                        if (cancelled()) throw CopyCancelled()
                        copyCounting(input, out, 1 shl 20) { done ->
                            report(done)
                            if (cancelled()) throw CopyCancelled()
                        }
                    }
                }
                // A copy that reads back short still counts as copied, but is never verified.
                copied++
                if (folder.size(h) == size) {
                    folder.finish(h)
                    verified += item.key
                }
            } catch (e: CopyCancelled) {
                handle?.let { h -> runCatching { folder.discard(h) } }
                return outcome(FolderCopy.Stop.Cancelled, i)
            } catch (e: Exception) {
                handle?.let { h -> runCatching { folder.discard(h) } }
                if (runCatching { folder.lost(e) }.getOrDefault(true)) return outcome(FolderCopy.Stop.FolderLost, i)
                failed += FolderCopy.Failure(item.title, Failures.humanise(e))
            }
            bytesDone += size
        }
        return outcome(null, items.size)
    }

    private class CopyCancelled : Exception()

    /** [name], or "name (2).ext"... when the folder already has it. */
    private fun freeName(name: String, taken: Set<String>): String {
        val base = name.substringBeforeLast('.').ifEmpty { name }
        val ext = name.substring(base.length)
        return generateSequence(1) { it + 1 }.map { if (it == 1) name else "$base ($it)$ext" }.first { it !in taken }
    }

    private fun mimeOf(name: String): String = when (name.substringAfterLast('.', "").lowercase()) {
        "mp4", "m4v" -> "video/mp4"
        "mkv" -> "video/x-matroska"
        "webm" -> "video/webm"
        "mov" -> "video/quicktime"
        "avi" -> "video/x-msvideo"
        else -> "application/octet-stream"
    }
}
