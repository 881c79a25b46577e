/*
 * Draws the player's pop-up menu one page at a time. PlayerMenu places a scrolling panel, takes
 * the focus for it on every page turn, adds a back row on every page but Main, and hands the page
 * to MenuPageContent. The content is built only from the MenuFacts snapshot the caller passes in,
 * using three kinds of row: Entry (a label with an optional value, which turns a page or fires an
 * action), Check (ticked when it matches the current state) and Stepper (a −/+ pair). Nothing here
 * holds or changes player state: page turns go out through onPage and every choice through
 * onAction, so a tick moves only once the caller recomposes with new facts. speedLabel, scaleLabel
 * and STEREO give the same labels to the Main page's summaries and to the pages that list the
 * choices.
 */
package com.telronix.desktop.player

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telronix.data.Bookmark
import com.telronix.desktop.ui.SubtitleStyleControls
import com.telronix.i18n.Messages
import com.telronix.online.OnlineSubtitles
import com.telronix.player.Stereo3d
import com.telronix.player.SubtitleStyle
import com.telronix.player.VideoScale
import com.telronix.ui.i18n.localStrings
import com.telronix.ui.icons.TmIcons

/** Playback speeds the menu offers. */
internal val SPEEDS = listOf(0.5f, 0.75f, 1f, 1.25f, 1.5f, 1.75f, 2f)

/** "1×", "1.25×". */
internal fun speedLabel(speed: Float): String = "${if (speed % 1f == 0f) speed.toInt().toString() else speed.toString()}×"

/** What the menu shows the state of. */
internal class MenuFacts(
    val status: PlaybackStatus,
    val tracks: List<MediaTrack>,
    val bookmarks: List<Bookmark>,
    val copies: PlayerCopies,
    val scale: VideoScale,
    val downmix: Boolean,
    val boost: Boolean,
    val night: Boolean,
    val stereo: Stereo3d,
    val sleepMinutes: Int?,
    val watched: Boolean,
    val ignoreClicks: Boolean,
    val subtitleStyle: SubtitleStyle,
    /** The whole file is on this computer, so another player can open it. */
    val openElsewhere: Boolean,
)

/**
 * The player menu: [at] says which page and where; [onPage] turns the page (null closes the menu)
 * and [onAction] does what an entry says. A cursor menu opens at the pointer, the others above the
 * control bar.
 */
@Composable
internal fun BoxScope.PlayerMenu(at: MenuAt, facts: MenuFacts, onPage: (MenuPage?) -> Unit, onAction: (MenuAction) -> Unit) {
    val s = localStrings.current
    /**
     * A cursor menu puts its top-left corner at the pointer's position, cut to whole pixels. Every
     * other anchor (Speed, Subtitles, Audio and Overflow alike) gets the same bottom-right place,
     * 96 dp up so that it clears the control bar.
     */
    val place = if (at.anchor == MenuAt.Anchor.Cursor) {
        Modifier.align(Alignment.TopStart).offset { IntOffset(at.at.x.toInt(), at.at.y.toInt()) }
    } else {
        Modifier.align(Alignment.BottomEnd).padding(end = 16.dp, bottom = 96.dp)
    }
    // The menu takes the focus as it opens and turns a page, so its keys move along its entries.
    val entries = remember { FocusRequester() }
    /**
     * Keyed on the page, so the request repeats on each page turn. A request that fails is
     * swallowed by runCatching rather than ending the effect with an error.
     */
    LaunchedEffect(at.page) { runCatching { entries.requestFocus() } }
    /**
     * The panel is 260 to 360 dp wide and at most 460 dp tall; a longer page scrolls inside the
     * column below.
     */
    Surface(
        place.widthIn(min = 260.dp, max = 360.dp).heightIn(max = 460.dp),
        shape = RoundedCornerShape(12.dp),
        color = Color(0xF01C1F24),
        contentColor = Color.White,
    ) {
        // The focus requester sits on the scrolling column itself, so the focus lands on the list
        // of entries as a whole rather than on one entry.
        Column(Modifier.focusRequester(entries).verticalScroll(rememberScrollState()).padding(vertical = 6.dp)) {
            // Main is the top page and has no header; every other page gets a back arrow and its
            // title.
            if (at.page != MenuPage.Main) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Back goes to the page that parentPage names for this one, through the same
                    // onPage that every forward link uses.
                    IconButton({ onPage(at.parentPage()) }) { Icon(TmIcons.arrowBack, s.commonBack, tint = Color.White) }
                    Text(pageTitle(at.page, s), fontWeight = FontWeight.Medium)
                }
            }
            MenuPageContent(at.page, facts, s, onPage, onAction)
        }
    }
}

/**
 * Builds the rows for one page. A row that opens another page calls onPage with it, and every
 * other row sends one MenuAction. Values and ticks come only from facts, so they show the state as
 * of the last recomposition.
 */
@Composable
private fun MenuPageContent(page: MenuPage, facts: MenuFacts, s: Messages, onPage: (MenuPage?) -> Unit, onAction: (MenuAction) -> Unit) {
    // Filters by track type afresh on each call; the Main and Subtitles pages both use it.
    fun tracks(type: TrackType) = facts.tracks.filter { it.type == type }
    when (page) {
        MenuPage.Main -> {
            val audio = tracks(TrackType.Audio)
            // The Audio link appears only when there is a choice, so with one audio track or none
            // it is left out. Its value is the selected track's label, or nothing when no track is
            // marked selected.
            if (audio.size > 1) Entry(s.playerMenuAudio, audio.firstOrNull { it.selected }?.label) { onPage(MenuPage.Audio) }
            // Unlike audio, the Subtitles link is always there, because that page also holds the
            // online search, file loading and style. With no subtitle selected, its value reads as
            // off.
            Entry(s.playerMenuSubtitles, tracks(TrackType.Subtitle).firstOrNull { it.selected }?.label ?: s.commonOff) {
                onPage(MenuPage.Subtitles)
            }
            Entry(s.playerMenuSpeed, speedLabel(facts.status.speed)) { onPage(MenuPage.Speed) }
            Entry(s.playerMenuShape, scaleLabel(facts.scale, s)) { onPage(MenuPage.Shape) }
            // The value is the label of the STEREO pair whose Stereo3d equals the current one; a
            // value not in that list gives a link with no value shown.
            Entry(s.playerStereo, STEREO.firstOrNull { it.first == facts.stereo }?.second?.invoke(s)) { onPage(MenuPage.Stereo) }
            // A count shows only when there is at least one bookmark. With none, the link has no
            // value but still opens the page, where a bookmark can be saved.
            Entry(s.playerMenuBookmarks, facts.bookmarks.size.takeIf { it > 0 }?.toString()) { onPage(MenuPage.Bookmarks) }
            if (facts.status.chapters.isNotEmpty()) Entry(s.playerChapters, facts.status.chapters.size.toString()) { onPage(MenuPage.Chapters) }
            // The Copies link needs something to switch to: at least two copies, or any quality at
            // all.
            if (facts.copies.copies.size > 1 || facts.copies.qualities.isNotEmpty()) Entry(s.playerMenuCopies) { onPage(MenuPage.Copies) }
            Entry(s.playerMenuOptions) { onPage(MenuPage.Options) }
        }
        MenuPage.Audio -> tracks(TrackType.Audio).forEach { Check(it.label, it.selected) { onAction(MenuAction.Track(TrackType.Audio, it)) } }
        MenuPage.Subtitles -> {
            val subtitles = tracks(TrackType.Subtitle)
            // Off is ticked exactly when no subtitle track is selected; choosing it sends a Track
            // action with no track.
            Check(s.commonOff, subtitles.none { it.selected }) { onAction(MenuAction.Track(TrackType.Subtitle, null)) }
            subtitles.forEach { Check(it.label, it.selected) { onAction(MenuAction.Track(TrackType.Subtitle, it)) } }
            Entry(s.onlineResultsTitle) { onAction(MenuAction.SearchOnline) }
            // Each step of this chain may be null (no online service, no account value), and any
            // null hides the entry just as false does.
            if (OnlineSubtitles.current?.account?.value?.msoneShown == true) Entry(s.msoneTitle) { onAction(MenuAction.SearchMsone) }
            Entry(s.playerLoadSubtitleFile) { onAction(MenuAction.LoadSubtitleFile) }
            Entry(s.settingsSubtitleStyle, facts.subtitleStyle.summary()) { onPage(MenuPage.SubtitleStyle) }
        }
        // Ticks by exact equality: a speed not in SPEEDS, such as 1.1, ticks nothing, while 1f
        // ticks "1×".
        MenuPage.Speed -> SPEEDS.forEach { Check(speedLabel(it), it == facts.status.speed) { onAction(MenuAction.Speed(it)) } }
        MenuPage.Shape -> VideoScale.entries.forEach { Check(scaleLabel(it, s), it == facts.scale) { onAction(MenuAction.Shape(it)) } }
        // null is the off choice, so with no timer set, null == null ticks Off. A chosen value is
        // sent as it is and comes back through facts.sleepMinutes.
        MenuPage.Sleep -> listOf(null, 15, 30, 60, 90).forEach {
            Check(it?.let(s::playerSleepMinutes) ?: s.commonOff, it == facts.sleepMinutes) { onAction(MenuAction.Sleep(it)) }
        }
        MenuPage.Options -> {
            Check(s.playerDownmix, facts.downmix) { onAction(MenuAction.ToggleDownmix) }
            Check(s.playerVolumeBoost, facts.boost) { onAction(MenuAction.ToggleVolumeBoost) }
            Check(s.playerNightMode, facts.night) { onAction(MenuAction.ToggleNightMode) }
            Check(s.playerIgnoreClicks, facts.ignoreClicks) { onAction(MenuAction.ToggleIgnoreClicks) }
            Entry(s.playerSleep, facts.sleepMinutes?.let(s::playerSleepMinutes)) { onPage(MenuPage.Sleep) }
            // The Stepper sends only −1 or +1; the caller turns each step into a change in
            // milliseconds.
            Stepper(s.playerSubtitleDelay, facts.status.delays.subtitleMs) { onAction(MenuAction.SubtitleDelay(it)) }
            Stepper(s.playerAudioDelay, facts.status.delays.audioMs) { onAction(MenuAction.AudioDelay(it)) }
            Entry(s.playerStartOver) { onAction(MenuAction.StartOver) }
            Entry(s.playerLockScreen) { onAction(MenuAction.LockScreen) }
            // One entry flips its label with the watched state; the same ToggleWatched action
            // serves both labels.
            Entry(if (facts.watched) s.playerMarkUnwatched else s.playerMarkWatched) { onAction(MenuAction.ToggleWatched) }
            Entry(s.commonCopyLink) { onAction(MenuAction.CopyLink) }
            Entry(s.detailDownload) { onAction(MenuAction.Download) }
            if (facts.openElsewhere) Entry(s.detailOpenElsewhere) { onAction(MenuAction.OpenElsewhere) }
            Entry(s.detailOpenDetails) { onAction(MenuAction.Details) }
            Entry(s.playerShortcuts) { onAction(MenuAction.Shortcuts) }
        }
        MenuPage.Bookmarks -> {
            Entry(s.playerBookmarkSave) { onAction(MenuAction.AddBookmark) }
            // Each bookmark line gets its own jump, edit and delete actions, bound to that
            // bookmark.
            facts.bookmarks.forEach { mark ->
                BookmarkLine(
                    mark,
                    onJump = { onAction(MenuAction.JumpTo(mark)) },
                    onEdit = { onAction(MenuAction.EditBookmark(mark)) },
                    onDelete = { onAction(MenuAction.DeleteBookmark(mark)) },
                )
            }
        }
        // The chapters in the order they play; the one playing now is ticked.
        MenuPage.Chapters -> {
            // sortedWith makes a sorted copy, so the status's own list keeps its order.
            val chapters = facts.status.chapters.sortedWith(ChapterStartOrder())
            // Picks the chapter playing now. For example, chapters starting at 0, 60 000 and 120
            // 000 ms, with the position at 90 000 ms, tick the one at 60 000. Before the first
            // chapter starts, lastOrNull finds none and nothing is ticked.
            val now = chapters.lastOrNull { it.startMs <= facts.status.positionMs }
            chapters.forEach { c ->
                Check(listOf(SeekMath.clock(c.startMs), c.title).filter { it.isNotBlank() }.joinToString("  "), c == now) {
                    onAction(MenuAction.JumpToChapter(c.startMs))
                }
            }
        }
        MenuPage.Copies -> {
            facts.copies.copies.forEach { copy ->
                val name = listOf(copy.fileName.ifBlank { copy.title }, copy.qualityTags.joinToString(" ")).filter { it.isNotBlank() }
                // The label is the file name (or the title when the name is blank) followed by the
                // quality tags, joined with " · " with blanks dropped. The tick goes to the copy
                // whose id is the one playing.
                Check(name.joinToString(" · "), copy.id == facts.copies.playing) { onAction(MenuAction.SwitchCopy(copy)) }
            }
            // Qualities are ticked by height. The screen passes 0 when the playing file matches no
            // quality, so then none is ticked.
            facts.copies.qualities.forEach { q ->
                Check(q.label, q.height == facts.copies.playingQuality) { onAction(MenuAction.SwitchQuality(q.height)) }
            }
        }
        // Each pair is taken apart, and the label function is called with the current strings, so
        // it follows the language.
        MenuPage.Stereo -> STEREO.forEach { (stereo, label) -> Check(label(s), stereo == facts.stereo) { onAction(MenuAction.Stereo(stereo)) } }
        // The settings' own controls; each change is saved and reaches the engine at once.
        MenuPage.SubtitleStyle -> {
            // Each change made in the shared style controls goes out as a SubtitleLook action.
            SubtitleStyleControls(facts.subtitleStyle, Modifier.padding(horizontal = 16.dp), Color.White) { onAction(MenuAction.SubtitleLook(it)) }
            // Reset sends a default-built SubtitleStyle as one more SubtitleLook, so it travels
            // the same path as any other change.
            Entry(s.commonReset) { onAction(MenuAction.SubtitleLook(SubtitleStyle())) }
        }
    }
}

/** The stereo views offered, each with its label: off, then each packing flat and as VR. */
private val STEREO: List<Pair<Stereo3d, (Messages) -> String>> = listOf(
    Stereo3d.OFF to { s -> s.commonOff },
    Stereo3d(Stereo3d.Layout.SideBySide) to { s -> s.playerStereoSideBySide },
    Stereo3d(Stereo3d.Layout.TopBottom) to { s -> s.playerStereoTopBottom },
    Stereo3d(Stereo3d.Layout.SideBySide, Stereo3d.View.Vr) to { s -> s.playerStereoVr(s.playerStereoSideBySide) },
    Stereo3d(Stereo3d.Layout.TopBottom, Stereo3d.View.Vr) to { s -> s.playerStereoVr(s.playerStereoTopBottom) },
)

/**
 * Gives the header row's title for each page. Main shares the Options title, though the header is
 * never drawn on Main.
 */
private fun pageTitle(page: MenuPage, s: Messages): String = when (page) {
    MenuPage.Audio -> s.playerMenuAudio
    MenuPage.Subtitles -> s.playerMenuSubtitles
    MenuPage.SubtitleStyle -> s.settingsSubtitleStyle
    MenuPage.Speed -> s.playerMenuSpeed
    MenuPage.Shape -> s.playerMenuShape
    MenuPage.Stereo -> s.playerStereo
    MenuPage.Sleep -> s.playerSleep
    MenuPage.Bookmarks -> s.playerMenuBookmarks
    MenuPage.Chapters -> s.playerChapters
    MenuPage.Copies -> s.playerMenuCopies
    MenuPage.Options, MenuPage.Main -> s.playerMenuOptions
}

/**
 * Wide and Standard show fixed ratio strings, the same in every language; the other three come
 * from the strings.
 */
private fun scaleLabel(scale: VideoScale, s: Messages): String = when (scale) {
    VideoScale.Fit -> s.playerScaleFit
    VideoScale.Crop -> s.playerScaleCrop
    VideoScale.Stretch -> s.playerScaleStretch
    VideoScale.Wide -> "16:9"
    VideoScale.Standard -> "4:3"
}

/**
 * The label takes all the width left. The detail is dimmed, kept to one line and cut with an
 * ellipsis; a null detail draws no second text.
 */
@Composable
private fun Entry(label: String, detail: String? = null, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().heightIn(min = 40.dp).clickable(onClick = onClick).padding(horizontal = 16.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(label, Modifier.weight(1f), fontSize = 14.sp)
        detail?.let { Text(it, color = Color.White.copy(alpha = 0.6f), fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis) }
    }
}

/** An entry with a tick while it is the chosen one. */
@Composable
private fun Check(label: String, on: Boolean, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().heightIn(min = 40.dp).clickable(onClick = onClick).padding(horizontal = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The 30 dp box stays even when it is empty, so ticked and unticked labels line up.
        Box(Modifier.width(30.dp)) { if (on) Icon(TmIcons.check, null, Modifier.size(18.dp), tint = Color.White) }
        Text(label, fontSize = 14.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
    }
}

/** A delay with a step down and a step up. */
@Composable
private fun Stepper(label: String, ms: Long, onStep: (Int) -> Unit) {
    Row(Modifier.fillMaxWidth().padding(start = 16.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(label, Modifier.weight(1f), fontSize = 14.sp)
        IconButton({ onStep(-1) }) { Text("−", color = Color.White) }
        // Shown in seconds with a sign and one decimal: 1 500 ms reads "+1.5 s" and 0 reads "+0.0
        // s". The decimal mark follows the default locale.
        Text("%+.1f s".format(ms / 1000.0), fontSize = 13.sp)
        IconButton({ onStep(1) }) { Text("+", color = Color.White) }
    }
}
