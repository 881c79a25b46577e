package com.telronix.desktop.player

import com.telronix.player.Chapter

/** Orders the chapters by where they start. */
class ChapterStartOrder : Comparator<Chapter> {
    /**
     * Equal starts compare as zero, so a stable sort keeps their order.
     */
    override fun compare(a: Chapter, b: Chapter): Int = compareValues(a.startMs, b.startMs)
}
