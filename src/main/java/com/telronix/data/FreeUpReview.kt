package com.telronix.data

/**
 * The "free up space" review: what can be removed, grouped by kind, and what the user picked.
 * Everything but downloads comes back by itself (the cache and pictures are fetched again, a
 * partial file starts over), so those are picked from the start; a download only by hand.
 */
object FreeUpReview {
    enum class Kind { Downloads, Partial, Cache, Pictures }

    /** One removable thing; [key] is unique across the sections. */
    data class Entry(val key: String, val title: String, val bytes: Long)

    data class Section(val kind: Kind, val entries: List<Entry>) {
        val bytes: Long get() = entries.sumOf { it.bytes }
    }

    /** The picked entries, by key. */
    data class Picks(val keys: Set<String>) {
        fun with(key: String, on: Boolean) = Picks(if (on) keys + key else keys - key)

        /** Picks every entry of [section], or none when all were picked already. */
        fun toggle(section: Section): Picks {
            val all = section.entries.map { it.key }
            return Picks(if (keys.containsAll(all)) keys - all.toSet() else keys + all)
        }

        fun picked(section: Section): List<Entry> = section.entries.filter { it.key in keys }

        fun bytes(sections: List<Section>): Long = sections.sumOf { s -> picked(s).sumOf { it.bytes } }
    }

    /** What one run of removals came to: [inUse] entries were refused while open elsewhere. */
    data class Outcome(val freedBytes: Long, val removed: Int, val inUse: Int)

    /** The picks the review opens with: every entry that is not a download and takes space. */
    fun defaults(sections: List<Section>): Picks = Picks(
        sections.filter { it.kind != Kind.Downloads }.flatMap { s -> s.entries.filter { it.bytes > 0 }.map { it.key } }.toSet(),
    )

    /** The non-empty sections among [sections], in the order of [Kind]. */
    fun shown(sections: List<Section>): List<Section> = sections.filter { it.entries.isNotEmpty() }.sortedBy { it.kind }
}
