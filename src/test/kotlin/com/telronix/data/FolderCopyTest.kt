/*
 * Tests FolderCopy.plan and FolderCopyIo.copyAll against Fat, a temp directory standing behind the
 * Folder interface. plan orders the items and picks those that fit the free bytes. copyAll creates
 * and writes each file, then tallies what was copied, failed, skipped or never reached, with a
 * Stop when the folder is lost.
 */
package com.telronix.data

import java.io.File
import java.io.OutputStream
import java.nio.file.AccessDeniedException
import kotlin.io.path.createTempDirectory
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

/** Saving to a folder: the plan shown first, and the copy's stops and skips. */
class FolderCopyTest {
    /** A plain folder that says it is on FAT, or that is lost after [lostAfter] files. */
    private class Fat(val dir: File, val lostAfter: Int = Int.MAX_VALUE) : FolderCopyIo.Folder<File> {
        /**
         * Counts create calls across one copy run; the call after lostAfter throws.
         */
        var made = 0
        override val label = dir.name
        override fun writable() = true
        /**
         * Names already in the folder, so copyAll can avoid overwriting them.
         */
        override fun existing(): Collection<String> = dir.list()!!.toList()
        override fun freeBytes(): Long? = null
        /**
         * A 1 000-byte cap per file, so the 2 000-byte source cannot fit.
         */
        override fun maxFileBytes(): Long = 1_000
        override fun create(name: String, mimeType: String): File {
            // The pre-increment means that with lostAfter 1 the first create succeeds and the
            // second throws.
            if (++made > lostAfter) throw AccessDeniedException(dir.path)
            return File(dir, name).apply { createNewFile() }
        }
        override fun open(handle: File): OutputStream = handle.outputStream()
        override fun size(handle: File) = handle.length()
        override fun discard(handle: File) { handle.delete() }
        /**
         * Only AccessDeniedException counts as the folder being lost, so other write errors fail a
         * single file.
         */
        override fun lost(error: Throwable) = error is AccessDeniedException
    }

    private val root = createTempDirectory("folder-copy").toFile()
    private fun source(name: String, size: Int) =
        FolderCopyIo.Source(File(root, name).apply { writeBytes(ByteArray(size)) }, name, name, "", name)

    @Test
    fun planTakesTheNewestThatFit() {
        // plan is given (size, rank) pairs, 800 free bytes, and selectors for size and rank. It
        // orders by rank from highest to lowest (3, 2, 1), giving 500, 400, 300.
        val plan = FolderCopy.plan(listOf(300L to 1L, 500L to 3L, 400L to 2L), "USB", 800, 1, 2, { it.first }, { it.second })
        assertEquals(listOf(500L, 400L, 300L), plan.items.map { it.first })
        // 500 fits, 400 doesn't after it, 300 still does.
        assertEquals(listOf(500L, 300L), plan.fitting.map { it.first })
        // totalBytes sums every item, 500 + 400 + 300, not only the fitting ones.
        assertEquals(1200, plan.totalBytes)
        assertEquals(1, plan.forbidden)
    }

    @Test
    fun fileOverTheFatLimitFailsAloneAndTakenNamesAreKept() {
        val target = File(root, "stick").apply { mkdirs() }
        File(target, "a.mkv").writeText("there before")
        // a.mkv is already in the stick folder, so the copy is written beside it as "a (2).mkv".
        // big.mkv is over the 1 000-byte cap and fails without stopping the run.
        val outcome = FolderCopyIo.copyAll(Fat(target), listOf(source("a.mkv", 600), source("big.mkv", 2_000)), 1, 0, { false }) {}
        assertEquals(1, outcome.copied)
        // verifiedKeys holds the source key "a.mkv", not the renamed file.
        assertEquals(listOf("a.mkv"), outcome.verifiedKeys)
        assertEquals("big.mkv", outcome.failed.single().title)
        assertEquals(600, File(target, "a (2).mkv").length())
        assertEquals(1, outcome.skippedForbidden)
        assertNull(outcome.stop)
    }

    @Test
    fun lostFolderStopsWithTheRestNotReached() {
        val target = File(root, "gone").apply { mkdirs() }
        // x is copied; y's create throws AccessDeniedException, which stops the run as FolderLost.
        // y and z are both counted as not reached, rather than failed.
        val outcome = FolderCopyIo.copyAll(Fat(target, lostAfter = 1), listOf(source("x.mkv", 10), source("y.mkv", 10), source("z.mkv", 10)), 0, 0, { false }) {}
        assertEquals(FolderCopy.Stop.FolderLost, outcome.stop)
        assertEquals(1, outcome.copied)
        assertEquals(2, outcome.notReached)
    }
}
