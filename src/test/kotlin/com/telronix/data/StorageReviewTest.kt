/*
 * Exercises two pure planners on fixed in-memory fixtures: FreeUpReview's default picks, byte
 * totals, toggling and display order, and StorageRelocationPlan's choice of records to move plus
 * its verdict on each candidate place. The relocation test builds real files under a temporary
 * root so the plan can compare paths on disk.
 */
package com.telronix.data

import java.io.File
import kotlin.io.path.createTempDirectory
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertNotNull
import kotlin.test.assertTrue

/** The free-up review's picks and the storage move's plan. */
class StorageReviewTest {
    private val sections = listOf(
        FreeUpReview.Section(FreeUpReview.Kind.Downloads, listOf(FreeUpReview.Entry("d:1", "Film", 900))),
        FreeUpReview.Section(FreeUpReview.Kind.Cache, listOf(FreeUpReview.Entry("c:1", "A", 100), FreeUpReview.Entry("c:2", "B", 50))),
        FreeUpReview.Section(FreeUpReview.Kind.Partial, listOf(FreeUpReview.Entry("p:7", "Half", 0))),
    )

    @Test
    fun reviewPicksWhatComesBackButNeverADownload() {
        // The defaults pick both cache entries but neither the download nor the partial entry, and
        // bytes sums the picked sizes: 100 + 50 = 150.
        val picks = FreeUpReview.defaults(sections)
        assertEquals(setOf("c:1", "c:2"), picks.keys)
        assertEquals(150, picks.bytes(sections))
        // Toggling a partly picked section picks it all; again, none of it.
        val cache = sections[1]
        // Dropping c:2 leaves the cache partly picked, so toggle picks all of it again; d:1 then
        // shows a download can still be picked by hand.
        assertEquals(setOf("c:1", "c:2", "d:1"), picks.with("c:2", false).toggle(cache).with("d:1", true).keys)
        // Here the whole cache section starts picked, so toggling it empties the picks.
        assertTrue(picks.toggle(cache).keys.isEmpty())
        // The display order is Downloads, Partial, Cache, not the input order Downloads, Cache,
        // Partial.
        assertEquals(listOf(FreeUpReview.Kind.Downloads, FreeUpReview.Kind.Partial, FreeUpReview.Kind.Cache), FreeUpReview.shown(sections).map { it.kind })
    }

    @Test
    fun relocationPlanMovesOnlyFilesOutsideTheTargetAndRefusesBadPlaces() {
        val root = createTempDirectory("relocation").toFile()
        val old = File(root, "old").apply { mkdirs() }
        val target = File(root, "new/TelroNix/downloads").apply { mkdirs() }
        // Writing "x" makes each given file exist on disk; a null file gives a record with no
        // localPath.
        fun record(id: Long, file: File?) = ResumeRecord(1, id, 0, "v$id", localPath = file?.apply { writeText("x") }?.path)
        val records = listOf(record(1, File(old, "a.mkv")), record(2, File(target, "b.mkv")), record(3, null))
        // Only record 1 sits outside the target; record 2 is already inside it and record 3 has no
        // file.
        assertEquals(listOf(1L), StorageRelocationPlan.toMove(records, target).map { it.messageId })

        fun candidate(at: File, writable: Boolean = true, free: Long = 10_000, fs: String = "ext4", ours: Boolean = false) =
            StorageRelocationPlan.Candidate(at, writable, free, fs, ours)
        val current = listOf(old)
        // A place that cannot be written is refused whatever its free space.
        assertIs<StorageRelocationPlan.Verdict.Refused>(StorageRelocationPlan.validate(candidate(root, writable = false), current, null, 0))
        // The app's folder would land inside the storage in use.
        assertIs<StorageRelocationPlan.Verdict.Refused>(StorageRelocationPlan.validate(candidate(old), current, null, 0))
        // 500 bytes are needed but only 100 are free.
        assertIs<StorageRelocationPlan.Verdict.Refused>(StorageRelocationPlan.validate(candidate(File(root, "new"), free = 100), current, null, 500))
        // A vfat place marked as ours still passes, but the verdict adopts it and carries a
        // warning.
        val fat = StorageRelocationPlan.validate(candidate(File(root, "new"), fs = "vfat", ours = true), current, null, 500)
        assertIs<StorageRelocationPlan.Verdict.Allowed>(fat)
        assertTrue(fat.adopt)
        assertNotNull(fat.warning)
    }
}
