package com.telronix.data

/** A show gathered from episode files that share a title, in watching order. */
data class Series(
    /** The title's [MediaMapper.titleKey]; one show per chat. */
    val key: String,
    val title: String,
    val episodes: List<MediaItem>,
    /** The item whose art stands for the show. */
    val cover: MediaItem = episodes.first(),
) {
    val id: String get() = key

    val seasons: List<SeriesSeason>
        get() = episodes.groupBy { MediaMapper.parse(it.fileName.ifBlank { it.title }).season ?: 1 }
            .map { (number, list) -> SeriesSeason(number, list) }
            .sortedBy { it.number }
}

/** One season of a [Series]. */
data class SeriesSeason(val number: Int, val episodes: List<MediaItem>)

/** One tile on a shelf: a lone video or film, or a whole show. */
sealed interface ShelfEntry {
    val key: String

    data class Movie(val item: MediaItem) : ShelfEntry {
        override val key: String get() = "m-${item.id}"
    }

    data class Show(val series: Series) : ShelfEntry {
        override val key: String get() = "s-${series.cover.chatId}-${series.key}"
    }

    /** A single file on a shelf is shown as a film. */
    typealias File = Movie
}

/** Lays a chat's videos out as shelves: episodes grouped into shows, copies of a film merged. */
object SeriesShelf {

    /**
     * [items] as shelf entries, in the order their first video came. Episodes of one title in one
     * chat make a [ShelfEntry.Show]; several copies of one film make one entry whose item lists
     * them as [MediaItem.versions].
     */
    fun arrange(items: List<MediaItem>): List<ShelfEntry> {
        val groups = LinkedHashMap<String, MutableList<MediaItem>>()
        for (item in items.distinctBy { it.id }) {
            val named = episodeOf(item)
            val kind = if (named.episode != null) "s" else "m${named.year ?: ""}"
            groups.getOrPut("$kind|${item.chatId}|${MediaMapper.titleKey(named.title)}") { mutableListOf() } += item
        }
        return groups.map { (key, group) ->
            when {
                key.startsWith("s|") -> show(group)
                group.size == 1 -> ShelfEntry.Movie(group.single())
                // The biggest copy leads; the others are its versions.
                else -> ShelfEntry.Movie(group.maxBy { it.sizeBytes }.copy(versions = group))
            }
        }
    }

    private fun show(group: List<MediaItem>): ShelfEntry.Show {
        // One file per episode code; a repost of the same episode keeps the first copy.
        val episodes = group.distinctBy { it.code }.sortedWith(
            compareBy({ episodeOf(it).season ?: 1 }, { episodeOf(it).episode ?: 0 }),
        )
        val title = episodeOf(episodes.first()).title
        return ShelfEntry.Show(Series(MediaMapper.titleKey(title), title, episodes))
    }

    /** Shows and films are drawn as posters; plain clips as wide cards. */
    fun isPoster(entry: ShelfEntry): Boolean = when (entry) {
        is ShelfEntry.Show -> true
        is ShelfEntry.Movie -> episodeOf(entry.item).year != null
    }

    /** What [item]'s name says: title, season, episode, year, quality. */
    fun episodeOf(item: MediaItem): MediaMapper.Named = MediaMapper.parse(item.fileName.ifBlank { item.title }, item.height)

    /** The title on a tile: the name, with the episode code for an episode. */
    fun tileTitle(item: MediaItem): String {
        val named = episodeOf(item)
        return listOfNotNull(named.title, named.code).joinToString(" ")
    }

    /** The film's own title, without release noise; what a rename starts from. */
    fun filmTitle(item: MediaItem): String = episodeOf(item).title
}

/** The previous and next episodes around the one playing, for the player's arrows. */
data class EpisodeSteps(
    val previous: MediaItem? = null,
    val next: MediaItem? = null,
    /** What the playing file is called in its series ("S01E02"), shown before names load. */
    val tag: String? = null,
)

/** Finds an episode's neighbours among the videos of its chat. */
object EpisodeNeighbours {

    fun tagOf(item: MediaItem): String? = item.code

    /** [item]'s steps among [siblings]: the episodes of the same show, in season and episode order. */
    fun of(item: MediaItem, siblings: List<MediaItem>): EpisodeSteps {
        val show = SeriesShelf.arrange(siblings + item)
            .filterIsInstance<ShelfEntry.Show>()
            .firstOrNull { entry ->
                entry.series.key == MediaMapper.titleKey(SeriesShelf.episodeOf(item).title) &&
                    entry.series.episodes.any { it.code == item.code && it.chatId == item.chatId }
            }
            ?: return EpisodeSteps(tag = tagOf(item))
        val episodes = show.series.episodes
        val at = episodes.indexOfFirst { it.code == item.code }
        return EpisodeSteps(episodes.getOrNull(at - 1), episodes.getOrNull(at + 1), tagOf(item))
    }
}

/** A new episode of a show the user follows, for the Home row. */
data class NewEpisode(val item: MediaItem, val series: Series)
