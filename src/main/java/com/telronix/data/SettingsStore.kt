package com.telronix.data

import com.telronix.player.SubtitleStyle
import com.telronix.player.TouchPrefs
import com.telronix.player.TrackPreferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.security.MessageDigest
import java.security.SecureRandom

/**
 * Every choice the app remembers, and its lists of videos (continue watching, downloads, the
 * watch cache, title corrections), kept in [dir]: `settings.json` for the choices and
 * `videos.json` for the lists. Each value is a [StateFlow] that starts from the file, so a
 * restart keeps every choice; each setter updates the flow and rewrites its file atomically.
 */
class SettingsStore(val dir: File) {
    private val doc = JsonDoc(File(dir, "settings.json"))
    private val videos = JsonDoc(File(dir, "videos.json"))
    // Everything clearEverything resets; the downloads list is kept apart as it may be kept.
    private val resettable = mutableListOf<Pref<*>>()
    private fun <T> Pref<T>.reg() = also { resettable += it }

    // ── Appearance ───────────────────────────────────────────────────────────────────────────
    private val themePref = doc.enum("theme", ThemeChoice.default).reg()
    private val pureBlackPref = doc.bool("pureBlack", false).reg()
    private val accentPref = doc.enum("accent", Accent.default).reg()
    private val customAccentPref = Pref<Int?>(doc, "customAccent", null, { it }, { (it as Number).toInt() }).reg()
    private val typefacePref = doc.enum("typeface", AppTypeface.default).reg()
    private val highContrastPref = doc.bool("highContrast", false).reg()
    private val uiScalePref = doc.enum("uiScale", UiScale.default).reg()
    private val compactNavPref = doc.bool("compactNav", false).reg()
    private val languagePref = doc.string("language", "").reg()
    private val lightPref = doc.obj("light", LightSettings(), {
        JSONObject().put("motion", it.reducedMotion).put("thumbs", it.lightThumbnails)
    }, { LightSettings(it.optBoolean("motion"), it.optBoolean("thumbs")) }).reg()

    val themeChoice: StateFlow<ThemeChoice> = themePref.flow
    val pureBlack: StateFlow<Boolean> = pureBlackPref.flow
    val accent: StateFlow<Accent> = accentPref.flow
    /** A custom accent colour (ARGB); it wins over [accent] while set. */
    val customAccent: StateFlow<Int?> = customAccentPref.flow
    val typeface: StateFlow<AppTypeface> = typefacePref.flow
    val highContrast: StateFlow<Boolean> = highContrastPref.flow
    val uiScale: StateFlow<UiScale> = uiScalePref.flow
    val compactNav: StateFlow<Boolean> = compactNavPref.flow
    /** The interface language tag; blank follows the system. */
    val language: StateFlow<String> = languagePref.flow
    val lightSettings: StateFlow<LightSettings> = lightPref.flow
    val reducedMotion: Flow<Boolean> = lightPref.flow.map { it.reducedMotion }.distinctUntilChanged()
    val lightThumbnails: Flow<Boolean> = lightPref.flow.map { it.lightThumbnails }.distinctUntilChanged()

    suspend fun setThemeChoice(choice: ThemeChoice) = themePref.set(choice)
    suspend fun setPureBlack(on: Boolean) = pureBlackPref.set(on)
    suspend fun setBlackMode(on: Boolean) = setPureBlack(on)

    /** A preset accent replaces any custom colour. */
    suspend fun setAccent(accent: Accent) {
        customAccentPref.set(null)
        accentPref.set(accent)
    }

    suspend fun setCustomAccent(argb: Int) = customAccentPref.set(argb)
    suspend fun setTypeface(typeface: AppTypeface) = typefacePref.set(typeface)
    suspend fun setHighContrast(on: Boolean) = highContrastPref.set(on)
    suspend fun setUiScale(scale: UiScale) = uiScalePref.set(scale)
    suspend fun setCompactNav(on: Boolean) = compactNavPref.set(on)
    suspend fun setLanguage(tag: String) = languagePref.set(tag)
    suspend fun setLightSettings(light: LightSettings) = lightPref.set(light)

    /** Puts the appearance group back to its defaults and returns what it was, for an undo. */
    suspend fun resetAppearance(): AppearanceSnapshot {
        val taken = AppearanceSnapshot(
            themePref.value, pureBlackPref.value, accentPref.value, customAccentPref.value,
            typefacePref.value, highContrastPref.value, uiScalePref.value, compactNavPref.value,
        )
        listOf(themePref, pureBlackPref, accentPref, customAccentPref, typefacePref, highContrastPref, uiScalePref, compactNavPref)
            .forEach { it.reset() }
        return taken
    }

    suspend fun restoreAppearance(taken: AppearanceSnapshot) {
        themePref.set(taken.theme)
        pureBlackPref.set(taken.pureBlack)
        accentPref.set(taken.accent)
        customAccentPref.set(taken.customAccent)
        typefacePref.set(taken.typeface)
        highContrastPref.set(taken.highContrast)
        uiScalePref.set(taken.uiScale)
        compactNavPref.set(taken.compactNav)
    }

    // ── Playback ─────────────────────────────────────────────────────────────────────────────
    private val autoplayPref = doc.bool("autoplayNext", true).reg()
    private val detailFirstPref = doc.bool("detailFirst", true).reg()
    private val downloadFirstPref = doc.bool("downloadBeforePlaying", false).reg()
    private val evenVolumePref = doc.bool("evenVolume", true).reg()
    private val volumeBoostPref = doc.bool("volumeBoost", false).reg()
    private val rewindPref = doc.long("resumeRewindMs", 3_000L).reg()
    private val trackPref = doc.obj("tracks", TrackPreferences(), { it.json() }, TrackPreferences::of).reg()
    private val touchPref = doc.obj("touch", TouchPrefs(), { it.json() }, TouchPrefs::of).reg()
    private val subtitlePref = doc.obj("subtitleStyle", SubtitleStyle(), { it.json() }, SubtitleStyle::of).reg()
    private val learntPref = doc.records("learntLanguages", LearntSeries::json, LearntSeries::of).reg()

    val autoplayNext: StateFlow<Boolean> = autoplayPref.flow
    /** A click on a video opens its detail pane first instead of playing. */
    val detailFirst: StateFlow<Boolean> = detailFirstPref.flow
    val downloadBeforePlaying: StateFlow<Boolean> = downloadFirstPref.flow
    val evenVolume: StateFlow<Boolean> = evenVolumePref.flow
    val volumeBoost: StateFlow<Boolean> = volumeBoostPref.flow
    val resumeRewindMs: StateFlow<Long> = rewindPref.flow
    val trackPreferences: StateFlow<TrackPreferences> = trackPref.flow
    val touchPrefs: StateFlow<TouchPrefs> = touchPref.flow
    val subtitleStyle: StateFlow<SubtitleStyle> = subtitlePref.flow
    /** Series whose languages were learnt, most recent first. */
    val learntLanguages: StateFlow<List<LearntSeries>> = learntPref.flow

    suspend fun setAutoplayNext(on: Boolean) = autoplayPref.set(on)
    suspend fun setDetailFirst(on: Boolean) = detailFirstPref.set(on)
    suspend fun setDownloadBeforePlaying(on: Boolean) = downloadFirstPref.set(on)
    suspend fun downloadBeforePlayingNow(): Boolean = downloadFirstPref.value
    suspend fun setEvenVolume(on: Boolean) = evenVolumePref.set(on)
    suspend fun setVolumeBoost(on: Boolean) = volumeBoostPref.set(on)
    suspend fun setResumeRewindMs(ms: Long) = rewindPref.set(ms.coerceAtLeast(0))
    suspend fun setTrackPreferences(prefs: TrackPreferences) = trackPref.set(prefs)
    suspend fun setTouchPrefs(prefs: TouchPrefs) = touchPref.set(prefs)
    suspend fun updateTouchPrefs(change: (TouchPrefs) -> TouchPrefs) = touchPref.update(change)
    suspend fun setSubtitleStyle(style: SubtitleStyle) = subtitlePref.set(style)

    /** Remembers the languages picked for a series; the entry moves to the front. */
    suspend fun learnLanguages(series: LearntSeries) =
        learntPref.update { list -> listOf(series) + list.filter { it.key != series.key } }

    /**
     * Where [item] should start: its saved position, stepped back by the resume rewind; 0 when
     * nothing is saved.
     */
    suspend fun resumeStartFor(item: MediaItem): Long {
        val saved = resumePref.value.firstOrNull { it.chatId == item.chatId && it.messageId == item.messageId } ?: return 0L
        return (saved.positionMs - rewindPref.value).coerceAtLeast(0L)
    }

    /** Remembers [chosen] as the copy to play of its work. */
    suspend fun setCopyPick(chosen: MediaItem) = picksPref.update { it + (chosen.id to System.currentTimeMillis()) }

    /** The copy of [item]'s work picked most recently, else [item] itself. */
    suspend fun copyToPlay(item: MediaItem): MediaItem {
        val picks = picksPref.value
        return item.versions.filter { it.id in picks }.maxByOrNull { picks.getValue(it.id) } ?: item
    }

    suspend fun forgetLearntLanguages(key: String) = learntPref.update { list -> list.filter { it.key != key } }
    suspend fun forgetAllLearntLanguages() = learntPref.set(emptyList())

    // ── Library ──────────────────────────────────────────────────────────────────────────────
    private val minSizePref = doc.long("minSizeBytes", SizeFilter.DEFAULT_MIN).reg()
    private val maxSizePref = doc.long("maxSizeBytes", SizeFilter.DEFAULT_MAX).reg()
    private val openLastPref = doc.bool("openLastChat", false).reg()
    private val lastChatPref = doc.long("lastChatId", 0L).reg()
    private val rememberSearchesPref = doc.bool("rememberSearches", true).reg()
    private val recentSearchesPref = doc.strings("recentSearches").reg()
    private val resumeSyncPref = doc.bool("resumeSync", false).reg()
    private val favoritesPref = doc.longs("favorites").reg()
    private val removeAfterPref = doc.bool("removeAfterWatching", false).reg()
    private val lowStoragePref = doc.bool("lowStorageMode", false).reg()
    private val homePref = doc.obj("home", HomeLayout(), { it.json() }, HomeLayout::of).reg()
    private val chatFilterPref = doc.string("chatFilter", "").reg()
    private val chatSortPref = doc.string("chatSort", "").reg()
    private val historyTabPref = doc.string("historyTab", "").reg()
    private val historySortPref = doc.string("historySort", "").reg()
    private val downloadsSortPref = doc.string("downloadsSort", "").reg()
    private val gridPref = doc.obj("grids", emptyMap<String, String>(), { JSONObject(it) }, { o ->
        o.keySet().associateWith { o.getString(it) }
    }).reg()
    private val foldersTakenPref = doc.bool("foldersTaken", false).reg()

    val minSizeBytes: StateFlow<Long> = minSizePref.flow
    val maxSizeBytes: StateFlow<Long> = maxSizePref.flow
    val openLastChat: StateFlow<Boolean> = openLastPref.flow
    /** The chat opened last; 0 when none is remembered. */
    val lastChatId: StateFlow<Long> = lastChatPref.flow
    val rememberSearches: StateFlow<Boolean> = rememberSearchesPref.flow
    /** Newest first. */
    val recentSearches: StateFlow<List<String>> = recentSearchesPref.flow
    val resumeSync: StateFlow<Boolean> = resumeSyncPref.flow
    val favorites: StateFlow<Set<Long>> = favoritesPref.flow
    val removeAfterWatching: StateFlow<Boolean> = removeAfterPref.flow
    val lowStorageMode: StateFlow<Boolean> = lowStoragePref.flow
    val homeLayout: StateFlow<HomeLayout> = homePref.flow
    /** The browse choices, stored by enum name; blank means the default. */
    val chatFilter: StateFlow<String> = chatFilterPref.flow
    val chatSort: StateFlow<String> = chatSortPref.flow
    val historyTab: StateFlow<String> = historyTabPref.flow
    val historySort: StateFlow<String> = historySortPref.flow
    val downloadsSort: StateFlow<String> = downloadsSortPref.flow

    suspend fun setMinSizeBytes(bytes: Long) = minSizePref.set(bytes)
    suspend fun setMaxSizeBytes(bytes: Long) = maxSizePref.set(bytes)
    suspend fun setOpenLastChat(on: Boolean) = openLastPref.set(on)
    suspend fun rememberChatOpened(chatId: Long) = lastChatPref.set(chatId)
    suspend fun forgetLastChat() = lastChatPref.set(0L)

    /** The chat to reopen at start, when "open last chat" is on and one is remembered. */
    suspend fun autoOpenTarget(): Long? = lastChatPref.value.takeIf { openLastPref.value && it != 0L }

    /** Turning remembering off also forgets what was remembered. */
    suspend fun setRememberSearches(on: Boolean) {
        rememberSearchesPref.set(on)
        if (!on) recentSearchesPref.set(emptyList())
    }

    /** Keeps the last [MAX_RECENT] distinct searches, newest first; nothing while remembering is off. */
    suspend fun addRecentSearch(query: String) {
        if (!rememberSearchesPref.value || query.isBlank()) return
        recentSearchesPref.update { list -> (listOf(query) + list.filter { !it.equals(query, ignoreCase = true) }).take(MAX_RECENT) }
    }

    suspend fun removeRecentSearch(query: String) = recentSearchesPref.update { list -> list - query }
    suspend fun clearRecentSearches() = recentSearchesPref.set(emptyList())
    suspend fun setResumeSync(on: Boolean) = resumeSyncPref.set(on)

    suspend fun toggleFavorite(chatId: Long) = favoritesPref.update { if (chatId in it) it - chatId else it + chatId }
    suspend fun saveFavorites(chats: Set<Long>) = favoritesPref.set(chats)

    /** Drops the favourites the gate shows ([allowed]); a null gate drops them all. */
    suspend fun clearFavorites(allowed: Set<Long>? = null) =
        favoritesPref.update { if (allowed == null) emptySet() else it - allowed }

    suspend fun setRemoveAfterWatching(on: Boolean) = removeAfterPref.set(on)
    suspend fun setLowStorageMode(on: Boolean) = lowStoragePref.set(on)
    suspend fun setHomeCarousel(on: Boolean) = homePref.update { it.copy(carousel = on) }
    suspend fun setHomeContinue(on: Boolean) = homePref.update { it.copy(continueWatching = on) }
    suspend fun setHomeRecent(on: Boolean) = homePref.update { it.copy(recentlyAdded = on) }
    suspend fun setHomeStarredRows(on: Boolean) = homePref.update { it.copy(starredRows = on) }
    suspend fun setChatFilter(name: String) = chatFilterPref.set(name)
    suspend fun setChatSort(name: String) = chatSortPref.set(name)
    suspend fun setHistoryTab(name: String) = historyTabPref.set(name)
    suspend fun setHistorySort(name: String) = historySortPref.set(name)
    suspend fun setHistorySort(sort: Enum<*>) = setHistorySort(sort.name)
    suspend fun setDownloadsSort(sort: Enum<*>) = downloadsSortPref.set(sort.name)

    /** Saves the chat list's filter and sort and the history tab together. */
    suspend fun saveChatPrefs(filter: Enum<*>, sort: Enum<*>, tab: Enum<*>) {
        chatFilterPref.set(filter.name)
        chatSortPref.set(sort.name)
        historyTabPref.set(tab.name)
    }

    /** A chat's grid filter; All until one is picked. */
    fun videoFilter(chatId: Long): Flow<VideoFilter> = gridPref.flow.map { m ->
        m["f$chatId"]?.let { runCatching { VideoFilter.valueOf(it) }.getOrNull() } ?: VideoFilter.All
    }.distinctUntilChanged()

    /** A chat's grid order; Newest until one is picked. */
    fun videoSort(chatId: Long): Flow<VideoSort> = gridPref.flow.map { m ->
        m["s$chatId"]?.let { runCatching { VideoSort.valueOf(it) }.getOrNull() } ?: VideoSort.Newest
    }.distinctUntilChanged()

    suspend fun setVideoFilter(chatId: Long, filter: VideoFilter) = gridPref.update { it + ("f$chatId" to filter.name) }
    suspend fun setVideoSort(chatId: Long, sort: VideoSort) = gridPref.update { it + ("s$chatId" to sort.name) }

    /**
     * True the first time chat folders are seen, so Browse opens the first folder once; every
     * later call answers false.
     */
    suspend fun takeOnlyFolders(): Boolean {
        if (foldersTakenPref.value) return false
        foldersTakenPref.set(true)
        return true
    }

    // ── Notifications ────────────────────────────────────────────────────────────────────────
    private val noticesPref = doc.obj("notices", emptyMap<String, Boolean>(), { JSONObject(it) }, { o ->
        o.keySet().associateWith { o.getBoolean(it) }
    }).reg()
    private val noticesSeededPref = doc.bool("noticesSeeded", false).reg()

    fun noticeOn(notice: Notice): Flow<Boolean> =
        noticesPref.flow.map { it[notice.name] ?: notice.defaultOn }.distinctUntilChanged()

    suspend fun noticeOnNow(notice: Notice): Boolean = noticesPref.value[notice.name] ?: notice.defaultOn
    val newVideoAlerts: Flow<Boolean> = noticeOn(Notice.NewVideos)
    suspend fun setNoticeOn(notice: Notice, on: Boolean) = noticesPref.update { it + (notice.name to on) }

    /**
     * The first time any notice is switched, writes every notice's state down (its default, or off
     * for those in [off]), so a later change of defaults doesn't flip what the user saw.
     */
    suspend fun seedNoticesOnce(off: Set<Notice>) {
        if (noticesSeededPref.value) return
        noticesPref.update { stored -> Notice.entries.associate { it.name to (it !in off && it.defaultOn) } + stored }
        noticesSeededPref.set(true)
    }

    // ── App lock ─────────────────────────────────────────────────────────────────────────────
    private val pinPref = doc.string("pinHash", "").reg()
    private val lockPref = doc.obj("appLock", AppLockSettings(), {
        JSONObject().put("onOpen", it.onOpen).put("kids", it.kids).put("kidsChats", JSONArray(it.kidsChats.toList()))
    }, { o ->
        AppLockSettings(false, o.optBoolean("onOpen"), o.optBoolean("kids"),
            o.optJSONArray("kidsChats")?.map { (it as Number).toLong() }?.toSet().orEmpty())
    }).reg()
    private val appLockState = MutableStateFlow(lockNow())

    /** The lock as the settings show it; [AppLockSettings.pinSet] comes from the stored PIN. */
    val appLock: StateFlow<AppLockSettings> = appLockState.asStateFlow()

    init {
        ChatGate.publish(appLockState.value)
    }

    private fun lockNow() = lockPref.value.copy(pinSet = pinPref.value.isNotEmpty())

    private suspend fun editLock(change: (AppLockSettings) -> AppLockSettings) {
        lockPref.update(change)
        appLockState.value = lockNow()
        ChatGate.publish(appLockState.value)
    }

    /** Stores a salted hash of [pin], never the PIN itself. */
    suspend fun setPin(pin: String) {
        val salt = ByteArray(16).also { SecureRandom().nextBytes(it) }.toHex()
        pinPref.set("$salt:${hash(salt, pin)}")
        editLock { it }
    }

    suspend fun checkPin(pin: String): Boolean {
        val (salt, stored) = pinPref.value.split(':').takeIf { it.size == 2 } ?: return false
        return MessageDigest.isEqual(hash(salt, pin).toByteArray(), stored.toByteArray())
    }

    /** Without a PIN nothing can be locked, so the lock-on-open and kids switches go off too. */
    suspend fun removePin() {
        pinPref.set("")
        editLock { it.copy(onOpen = false, kids = false) }
    }

    suspend fun setPinOnOpen(on: Boolean) = editLock { it.copy(onOpen = on) }
    suspend fun setLockOnOpen(on: Boolean) = setPinOnOpen(on)
    suspend fun setKidsMode(on: Boolean) = editLock { it.copy(kids = on) }
    suspend fun setKidsLock(on: Boolean) = setKidsMode(on)
    suspend fun setKidsChats(chats: Set<Long>) = editLock { it.copy(kidsChats = chats) }

    /** Forgets the PIN and every lock setting (a credential reset). */
    suspend fun clearAppLock() {
        pinPref.set("")
        lockPref.reset()
        appLockState.value = lockNow()
        ChatGate.publish(appLockState.value)
    }

    // ── Updates, crash reports, developer options ────────────────────────────────────────────
    private val updateNotifyPref = doc.bool("updateNotify", true).reg()
    private val testVersionsPref = doc.bool("updateTestVersions", false).reg()
    private val lastCheckPref = doc.long("updateLastCheck", 0L).reg()
    private val skippedPref = doc.string("updateSkipped", "").reg()
    private val alertedPref = doc.string("updateAlerted", "").reg()
    private val crashPref = doc.bool("crashReports", false).reg()
    private val devPref = doc.bool("developerOptions", false).reg()

    val updateNotify: StateFlow<Boolean> = updateNotifyPref.flow
    val updateTestVersions: StateFlow<Boolean> = testVersionsPref.flow
    val crashReports: StateFlow<Boolean> = crashPref.flow
    val developerOptions: StateFlow<Boolean> = devPref.flow

    /** The update checker's own bookkeeping. */
    val updatePrefs = UpdatePrefs()

    inner class UpdatePrefs internal constructor() {
        fun testVersions(): Boolean = testVersionsPref.value
        fun skippedVersion(): String = skippedPref.value
        fun lastCheck(): Long = lastCheckPref.value
        suspend fun setSkippedVersion(version: String) = skippedPref.set(version)
        suspend fun setLastCheck(at: Long) = lastCheckPref.set(at)
    }

    suspend fun setUpdateNotify(on: Boolean) = updateNotifyPref.set(on)
    suspend fun setUpdateTestVersions(on: Boolean) = testVersionsPref.set(on)
    /** The version the update notice was last posted for. */
    suspend fun updateAlertedNow(): String = alertedPref.value
    suspend fun setUpdateAlerted(version: String) = alertedPref.set(version)
    suspend fun crashReportsNow(): Boolean = crashPref.value
    suspend fun setCrashReports(on: Boolean) = crashPref.set(on)
    suspend fun setDeveloperOptions(on: Boolean) = devPref.set(on)

    // ── Setup, tour, support ─────────────────────────────────────────────────────────────────
    private val setupPendingPref = doc.bool("setupPending", true).reg()
    private val tourPref = doc.int("tourVersion", 0).reg()
    private val supportPref = doc.obj("support", SupportReminder.Counters(), { it.json() }, SupportReminder.Counters::of).reg()

    /** First-run setup still to show (again after a sign-out). */
    val setupPending: StateFlow<Boolean> = setupPendingPref.flow
    val tourState: Flow<TourState> =
        tourPref.flow.map { if (it >= TOUR_VERSION) TourState.Done else TourState.Pending }.distinctUntilChanged()
    val supportCounters: StateFlow<SupportReminder.Counters> = supportPref.flow

    enum class TourState { Pending, Done }

    suspend fun markSetupDone() = setupPendingPref.set(false)
    suspend fun armSetup() = setupPendingPref.set(true)
    suspend fun replaySetup() = setupPendingPref.set(true)
    suspend fun openTour() = tourPref.set(0)
    suspend fun markTourDone() = tourPref.set(TOUR_VERSION)
    suspend fun setTourVersion(version: Int) = tourPref.set(version)

    suspend fun supportCountersNow(): SupportReminder.Counters = supportPref.value
    internal suspend fun updateSupport(change: (SupportReminder.Counters) -> SupportReminder.Counters) = supportPref.update(change)
    suspend fun markSupporter() = supportPref.update { it.copy(supporter = true) }
    suspend fun markSupportNever() = supportPref.update { it.copy(never = true) }
    suspend fun markSupportStarred() = supportPref.update { it.copy(starred = true) }
    suspend fun noteSupportCompleted(key: String, at: Long) =
        supportPref.update { it.copy(completed = it.completed + key, lastNudgeAt = maxOf(it.lastNudgeAt, at)) }

    // ── Videos: continue watching, downloads, the watch cache ────────────────────────────────
    private val resumePref = videos.records("resume", ResumeRecord::json, ResumeRecord::of).reg()
    private val downloadsPref = videos.records("downloads", ResumeRecord::json, ResumeRecord::of)
    private val cachedPref = videos.records("cached", ResumeRecord::json, ResumeRecord::of).reg()
    private val migratedPref = videos.bool("downloadsMigrated", false)
    // Picked copies by id, with when they were picked: the newest pick among a work's copies wins.
    private val picksPref = videos.obj("copyPicks", emptyMap<String, Long>(), { JSONObject(it) }, { o ->
        o.keySet().associateWith { o.getLong(it) }
    }).reg()
    private val correctionsPref = videos.obj("corrections", emptyMap<String, VideoCorrection>(), { m ->
        JSONObject().also { o -> m.forEach { (k, v) -> o.put(k, v.json()) } }
    }, { o -> o.keySet().associateWith { VideoCorrection.of(o.getJSONObject(it)) } }).reg()

    init {
        VideoCorrections.publish(correctionsPref.value)
    }

    /**
     * Applies [change] to the correction of each of [files]; a correction that ends up empty is
     * dropped.
     */
    suspend fun correct(files: List<MediaItem>, change: (VideoCorrection) -> VideoCorrection) {
        correctionsPref.update { map ->
            val next = map.toMutableMap()
            for (file in files) {
                val key = progressKey(file.chatId, file.messageId)
                val fixed = change(map[key] ?: VideoCorrection())
                if (fixed.isEmpty) next.remove(key) else next[key] = fixed
            }
            next
        }
        VideoCorrections.publish(correctionsPref.value)
    }

    /** Videos left part-way, newest first. */
    val continueWatching: StateFlow<List<ResumeRecord>> = resumePref.flow
    /** Saved positions by progress key. */
    val watchProgress: Flow<Map<String, WatchPoint>> = resumePref.flow.map { list -> list.associate { it.key to it.point } }
    /** Downloaded videos, newest first. */
    val downloadHistory: StateFlow<List<ResumeRecord>> = downloadsPref.flow

    suspend fun downloadsNow(): List<ResumeRecord> = downloadsPref.value
    suspend fun cachedVideosNow(): List<ResumeRecord> = cachedPref.value
    suspend fun downloadsMigratedNow(): Boolean = migratedPref.value
    suspend fun markDownloadsMigrated() = migratedPref.set(true)

    /**
     * Saves where [record] was left. A video played to within [FINISHED_FRACTION] of its end is
     * done: its line leaves Continue watching and true comes back, so the caller marks it watched.
     */
    suspend fun saveProgress(record: ResumeRecord): Boolean {
        val done = record.durationMs > 0 && record.positionMs >= record.durationMs * FINISHED_FRACTION
        resumePref.update { list ->
            val rest = list.filter { it.key != record.key }
            if (done || record.positionMs <= 0) rest else listOf(record) + rest
        }
        return done
    }

    /** Drops the saved position of a video. */
    suspend fun forgetProgress(chatId: Long, messageId: Long) = removeResume(setOf(progressKey(chatId, messageId)))

    internal suspend fun removeResume(keys: Set<String>): List<ResumeRecord> {
        val gone = resumePref.value.filter { it.key in keys }
        if (gone.isNotEmpty()) resumePref.update { list -> list.filter { it.key !in keys } }
        return gone
    }

    internal suspend fun restoreResume(records: List<ResumeRecord>) = resumePref.update { list ->
        val keys = records.map { it.key }.toSet()
        (records + list.filter { it.key !in keys }).sortedByDescending { it.updatedAt }
    }

    /**
     * Drops Continue watching lines that can't be opened again: no chat or message id, or a
     * position at or past the end. Returns how many went.
     */
    suspend fun pruneBrokenHistory(): Int {
        val broken = resumePref.value.filter {
            it.chatId == 0L || it.messageId == 0L || (it.durationMs > 0 && it.positionMs >= it.durationMs)
        }
        if (broken.isNotEmpty()) resumePref.update { it - broken.toSet() }
        return broken.size
    }

    /** Adds or replaces a download's line (by progress key), newest first. */
    suspend fun recordDownload(record: ResumeRecord) =
        downloadsPref.update { list -> listOf(record) + list.filter { it.key != record.key } }

    suspend fun removeDownload(chatId: Long, messageId: Long) =
        downloadsPref.update { list -> list.filter { it.key != progressKey(chatId, messageId) } }

    /** Points a download at its file, once it has moved out of the engine's cache. */
    suspend fun setDownloadPath(chatId: Long, messageId: Long, path: String) = downloadsPref.update { list ->
        list.map { if (it.chatId == chatId && it.messageId == messageId) it.copy(localPath = path) else it }
    }

    suspend fun recordCachedVideo(record: ResumeRecord) =
        cachedPref.update { list -> listOf(record) + list.filter { it.key != record.key } }

    suspend fun forgetCachedVideo(chatId: Long, messageId: Long) =
        cachedPref.update { list -> list.filter { it.key != progressKey(chatId, messageId) } }

    /** Drops the snapshots kept to paint the first screen quickly at start. */
    suspend fun clearColdStartSnapshots() {
        File(dir, "snapshots").deleteRecursively()
    }

    /**
     * Sign-out: every choice and list back to its default, the app lock included. The downloads
     * list stays when [keepDownloadsIndex], so files kept on disk remain listed.
     */
    suspend fun clearEverything(keepDownloadsIndex: Boolean) {
        resettable.forEach { it.reset() }
        if (!keepDownloadsIndex) {
            downloadsPref.reset()
            migratedPref.reset()
        }
        clearColdStartSnapshots()
        appLockState.value = lockNow()
        ChatGate.publish(appLockState.value)
        AppLockSession.lock()
        VideoCorrections.publish(emptyMap())
    }

    companion object {
        /** The key videos are stored under: chat 12, message 345 gives "12:345". */
        fun progressKey(chatId: Long, messageId: Long): String = "$chatId:$messageId"

        /** Played this far, a video counts as finished. */
        const val FINISHED_FRACTION = 0.95
        const val TOUR_VERSION = 1
        private const val MAX_RECENT = 12

        private fun ByteArray.toHex() = joinToString("") { "%02x".format(it) }
        private fun hash(salt: String, pin: String) =
            MessageDigest.getInstance("SHA-256").digest("$salt:$pin".toByteArray()).toHex()
    }
}
