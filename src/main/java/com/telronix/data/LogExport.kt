package com.telronix.data

import java.net.URLEncoder
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/** The facts about this install that a problem report starts with: "App" to "TelroNix 1.28.4", and so on. */
data class FeedbackFacts(val lines: List<Pair<String, String>>) {
    fun text(): String = lines.joinToString("\n") { (name, value) -> "$name: $value" }
}

/**
 * The log a viewer saves to attach to a problem report. Before it is written, the names the app
 * knows from the viewer's own data (chat and video titles, searches) are replaced by numbered
 * placeholders, and the rest goes through the crash scrubber's rules (home paths, addresses,
 * numbers, file names).
 */
object LogExport {
    private val stamp = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss").withZone(ZoneId.systemDefault())

    fun fileName(now: Long = System.currentTimeMillis()): String = "telronix-logs-${stamp.format(Instant.ofEpochMilli(now))}.txt"

    /** The names the viewer's data holds; names under three letters are left alone. */
    fun knownNames(settings: SettingsStore, watched: WatchedStore): Set<String> = buildSet {
        settings.continueWatching.value.forEach { add(it.title); add(it.chatTitle) }
        settings.downloadHistory.value.forEach { add(it.title); add(it.chatTitle); it.fileName?.let(::add) }
        settings.recentSearches.value.forEach(::add)
        watched.history.value.forEach { add(it.title); add(it.chatTitle) }
        watched.watchLater.items.value.forEach { add(it.title); add(it.chatTitle) }
    }.map { it.trim() }.filter { it.length >= 3 }.toSet()

    /** The report: [facts], then [lines] with every [known] name and other personal data replaced. */
    fun report(facts: FeedbackFacts, lines: List<String>, known: Set<String>): String {
        // Longest first, so a name that holds a shorter one is replaced whole.
        val names = known.sortedByDescending { it.length }.mapIndexed { i, name ->
            Regex(Regex.escape(name), RegexOption.IGNORE_CASE) to "<name${i + 1}>"
        }
        val body = lines.joinToString("\n") { line ->
            CrashReportScrubber.scrubText(names.fold(line) { acc, (re, with) -> re.replace(acc, with) })
        }
        return facts.text() + "\n\n" + body + "\n"
    }
}

/** Where problems are reported: a new issue on the project's tracker, filled in with the facts. */
object Feedback {
    const val ISSUES = "https://github.com/example-user/TelroNix/issues/new"

    fun issueUrl(facts: FeedbackFacts): String {
        val body = "What happened:\n\nWhat did you expect:\n\n---\n" + facts.text()
        return "$ISSUES?body=" + URLEncoder.encode(body, Charsets.UTF_8).replace("+", "%20")
    }
}

/**
 * The developer option that checks how video names are read: the last chat listing is kept, and
 * the report shows each file's name next to the title, episode, year and tags read from it.
 */
object NameReport {
    private val stamp = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss").withZone(ZoneId.systemDefault())

    /** The videos of the chat listed last; empty before any. */
    @Volatile var lastListing: List<MediaItem> = emptyList()
        private set

    fun remember(chatId: Long, items: List<MediaItem>) {
        lastListing = items.filter { it.chatId == chatId }
    }

    fun fileName(now: Long): String = "names-${stamp.format(Instant.ofEpochMilli(now))}.txt"

    /** One line per video: what the name said, tab, what was read from it. */
    fun text(titles: List<MediaItem>): String = titles.joinToString("\n", postfix = "\n") { item ->
        val named = MediaMapper.parse(item.fileName.ifBlank { item.title }, item.height)
        val read = listOfNotNull(named.title, named.code, named.year?.toString(), named.tags.joinToString(" ").ifEmpty { null })
        "${item.fileName.ifBlank { "(${item.title})" }}\t${read.joinToString(" | ")}"
    }
}
