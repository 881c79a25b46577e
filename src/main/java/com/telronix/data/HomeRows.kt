package com.telronix.data

/**
 * One row of the Home page. Rows from the local stores (Continue watching, Watch later, New
 * episodes) are whole from the start; rows read from chats ([Recent], [Chat]) are [loaded] once
 * their chats' first pages came.
 */
sealed interface HomeRow {
    /** Unique among the rows; the lazy list keys them by it. */
    val key: String
    val loaded: Boolean
    /** Whether the row's count is a floor ("N+") rather than exact. */
    val totalAtLeast: Boolean get() = false

    /** Videos left part-way, most recently played first; [more] are those past the strip. */
    data class Continue(val records: List<ResumeRecord>, val more: List<ResumeRecord> = emptyList()) : HomeRow {
        override val key: String get() = "continue"
        override val loaded: Boolean get() = true
        val total: Int get() = records.size + more.size
    }

    data class WatchLater(val records: List<WatchLaterRecord>, val more: List<WatchLaterRecord> = emptyList()) : HomeRow {
        override val key: String get() = "later"
        override val loaded: Boolean get() = true
        val total: Int get() = records.size + more.size
    }

    data class NewEpisodes(val episodes: List<NewEpisode>) : HomeRow {
        override val key: String get() = "new"
        override val loaded: Boolean get() = true
    }

    /**
     * The newest videos across the first chats of the feed. It also feeds the carousel, so it is
     * there when only the carousel is on; [asRow] says whether it shows as a row. [noneChosen]: the
     * feed has no chats at all, and the row shows a card that leads to choosing some.
     */
    data class Recent(
        val entries: List<ShelfEntry>,
        override val loaded: Boolean,
        val asRow: Boolean = true,
        val noneChosen: Boolean = false,
    ) : HomeRow {
        override val key: String get() = "recent"
    }

    /** A favourite chat's videos; [more] are the loaded ones past the strip, [total] Telegram's count. */
    data class Chat(
        val chatId: Long,
        val title: String,
        val entries: List<ShelfEntry> = emptyList(),
        val more: List<MediaItem> = emptyList(),
        val total: Int = 0,
        override val loaded: Boolean = false,
        override val totalAtLeast: Boolean = false,
    ) : HomeRow {
        override val key: String get() = "chat-$chatId"
    }
}

/** Builds the Home rows from the stores and the chats' first pages. */
object HomeRows {
    /** Cards on one strip; the rest wait for "See all". */
    const val ROW_LIMIT = 20
    /** How many chats of the feed the Recent row reads. */
    const val RECENT_CHATS = 8
    /** A video played past this share counts as finished, not to continue. */
    private const val DONE_SHARE = 0.95f

    /**
     * The rows, in Home's order: Continue watching, Recently added, a row per favourite chat,
     * Watch later, New episodes. [pages] holds the first-page videos of each chat loaded so far (a
     * failed chat as an empty list). With every shelf of [layout] off there are no rows; Watch later
     * and New episodes go with Continue watching, as rows about what the user watches. A Continue
     * row needs at least [minContinue] videos. With nothing but an empty Recently added row there
     * are no rows either, so Home shows its first-video card. [gate] (the kids lock's chats; null
     * for all) keeps out every other chat's videos.
     */
    fun build(
        layout: HomeLayout,
        feed: List<ChatSummary>,
        favourites: Set<Long>,
        resume: List<ResumeRecord>,
        later: List<WatchLaterRecord>,
        watched: Collection<WatchedRecord>,
        pages: Map<Long, List<MediaItem>>,
        minContinue: Int = 1,
        gate: Set<Long>? = null,
    ): List<HomeRow> {
        if (layout.allOff) return emptyList()
        if (gate != null) return build(
            layout, feed.filter { it.id in gate }, KidsLock.favourites(favourites, gate), resume.filter { it.chatId in gate },
            later.filter { it.chatId in gate }, watched, pages.filterKeys { it in gate }, minContinue,
        )
        val rows = mutableListOf<HomeRow>()
        val seen = watched.map { it.key }.toSet()
        if (layout.continueWatching) {
            val open = resume.filter { it.positionMs > 0 && it.key !in seen && (it.point.fraction ?: 0f) < DONE_SHARE }
                .sortedByDescending { it.updatedAt }
            if (open.size >= minContinue.coerceAtLeast(1)) rows += HomeRow.Continue(open.take(ROW_LIMIT), open.drop(ROW_LIMIT))
        }
        if (layout.recentlyAdded || layout.carousel) {
            val chats = feed.take(RECENT_CHATS)
            val newest = chats.flatMap { pages[it.id].orEmpty() }.sortedByDescending { it.date }
            rows += HomeRow.Recent(
                SeriesShelf.arrange(newest).take(ROW_LIMIT),
                loaded = chats.all { it.id in pages },
                asRow = layout.recentlyAdded,
                noneChosen = feed.isEmpty(),
            )
        }
        if (layout.starredRows) {
            val titles = feed.associate { it.id to it.title }
            // Chat-list order first; favourites the list doesn't hold yet follow, titled later.
            val order = feed.map { it.id }.filter { it in favourites } + favourites.filter { it !in titles }.sorted()
            order.forEach { id ->
                val items = pages[id]
                val entries = items?.let(SeriesShelf::arrange).orEmpty()
                rows += HomeRow.Chat(
                    id, titles[id].orEmpty(), entries.take(ROW_LIMIT),
                    entries.drop(ROW_LIMIT).flatMap(::itemsOf), items?.size ?: 0, loaded = items != null,
                )
            }
        }
        if (layout.continueWatching) {
            if (later.isNotEmpty()) rows += HomeRow.WatchLater(later.take(ROW_LIMIT), later.drop(ROW_LIMIT))
            val episodes = newEpisodes(pages.values.flatten(), resume, watched)
            if (episodes.isNotEmpty()) rows += HomeRow.NewEpisodes(episodes)
        }
        return rows.takeUnless { it.all { row -> row is HomeRow.Recent && row.loaded && row.entries.isEmpty() } }.orEmpty()
    }

    /**
     * Episodes posted after the user last touched their show (played or marked any episode), and
     * not touched themselves, newest first.
     */
    fun newEpisodes(items: List<MediaItem>, resume: List<ResumeRecord>, watched: Collection<WatchedRecord>): List<NewEpisode> {
        val touched = NewEpisodes.touchTimes(resume, watched)
        return SeriesShelf.arrange(items).filterIsInstance<ShelfEntry.Show>().flatMap { show ->
            val last = show.series.episodes.mapNotNull { touched[it.id] }.maxOrNull() ?: return@flatMap emptyList()
            show.series.episodes.filter { it.id !in touched && it.date * 1000L > last }.map { NewEpisode(it, show.series) }
        }.sortedByDescending { it.item.date }
    }

    /** [row] as Home draws it, or null when it has nothing to show; rows still loading stay. */
    fun withArt(row: HomeRow, art: Map<String, MediaItem>): HomeRow? = when (row) {
        is HomeRow.Continue -> row.takeIf { it.records.isNotEmpty() }
        is HomeRow.WatchLater -> row.takeIf { it.records.isNotEmpty() }
        // An episode whose fresher copy came in (new thumbnail, file id) shows that copy.
        is HomeRow.NewEpisodes -> row.copy(episodes = row.episodes.map { e -> art[e.item.id]?.let { e.copy(item = it) } ?: e })
            .takeIf { it.episodes.isNotEmpty() }
        is HomeRow.Chat -> row.takeIf { !it.loaded || it.entries.isNotEmpty() }
        is HomeRow.Recent -> row
    }

    private fun itemsOf(entry: ShelfEntry): List<MediaItem> = when (entry) {
        is ShelfEntry.Movie -> entry.item.versions.ifEmpty { listOf(entry.item) }
        is ShelfEntry.Show -> entry.series.episodes
    }
}

/**
 * One page of the featured carousel: a shelf entry with what the carousel says about it. A show
 * plays its next episode; a lone episode (one file of a show) is named by its show.
 */
class FeaturedPick(val entry: ShelfEntry) {
    val key: String get() = entry.key
    val series: Series? get() = (entry as? ShelfEntry.Show)?.series
    val item: MediaItem get() = series?.cover ?: (entry as ShelfEntry.Movie).item
    /** What a lone episode's name says, its title being the show's; null for films and shows. */
    val loneEpisode: MediaMapper.Named? = if (entry is ShelfEntry.Movie) SeriesShelf.episodeOf(entry.item).takeIf { it.episode != null } else null
    val loneEpisodeCode: String? get() = loneEpisode?.code
    /** Shows and their episodes are looked up online as shows, not films. */
    val isShow: Boolean get() = series != null || loneEpisode != null

    override fun equals(other: Any?) = other is FeaturedPick && other.entry == entry
    override fun hashCode() = entry.hashCode()
}

/** Chooses and mixes the carousel's picks. */
object HomeFeatured {
    /** The carousel's length at most. */
    const val MAX = 10

    /** Films, shows and episodes can be matched online for art; plain clips can't. */
    fun eligible(pick: FeaturedPick): Boolean =
        pick.isShow || SeriesShelf.episodeOf(pick.item).year != null

    /** Up to [n] eligible picks from [entries], in their order. */
    fun pick(entries: List<ShelfEntry>, n: Int): List<FeaturedPick> =
        entries.asSequence().map(::FeaturedPick).filter(::eligible).take(n).toList()

    /**
     * The carousel: new picks and videos being watched taken in turn, a new one first, each pick
     * once. Picks found to have no online match ([isNoId]) are left out, as they have no art to show.
     */
    fun mix(fresh: List<FeaturedPick>, resumable: List<MediaItem>, isNoId: (FeaturedPick) -> Boolean): List<FeaturedPick> {
        val a = fresh.filterNot(isNoId)
        val b = resumable.map { FeaturedPick(ShelfEntry.Movie(it)) }.filterNot(isNoId)
        val mixed = (0 until maxOf(a.size, b.size)).flatMap { listOfNotNull(a.getOrNull(it), b.getOrNull(it)) }
        return mixed.distinctBy { it.key }.take(MAX)
    }
}
