/*
 * Connects Home's row list and "see all" page to the row, cell and carousel functions they call,
 * mostly by thin wrappers that pass their arguments straight through under the names those callers
 * use. HomeRows gives homeRowsBox two Forward objects where it expects mutable states. Whenever
 * the list writes a series or a row into one of them, that write becomes a call to onOpenSeries or
 * onSeeAllRow, and nothing is stored. RowPage draws a single row as its own page: a header, then a
 * body fed by an optional RowFeed that it asks to reshape for that row. The private HomeCard draws
 * the art, the title lines, the click and the right-click menu, and Poster, Reel, MovieCard and
 * MediaTile each supply their own lines, pill and click action.
 */
package com.telronix.desktop.ui

import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.FocusProperties
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.isSecondaryPressed
import androidx.compose.ui.input.pointer.onPointerEvent
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.telronix.data.ChatSummary
import com.telronix.data.FeaturedPick
import com.telronix.data.HomeRow
import com.telronix.data.MediaItem
import com.telronix.data.NewEpisode
import com.telronix.data.OfflineDownloads
import com.telronix.data.ResumeRecord
import com.telronix.data.Series
import com.telronix.data.SettingsStore
import com.telronix.data.ShelfEntry
import com.telronix.data.WatchLaterRecord
import com.telronix.i18n.Messages
import com.telronix.ui.browse.RowFeed
import com.telronix.ui.browse.SeriesWatch
import com.telronix.ui.browse.VideoArt
import com.telronix.ui.components.BrandLockup
import com.telronix.ui.components.BrandSize
import com.telronix.ui.components.TmDropdownMenu
import com.telronix.ui.components.pressScale
import com.telronix.ui.i18n.LocalStrings
import com.telronix.ui.icons.TmIcons
import com.telronix.ui.nav.BackHandler
import com.telronix.ui.theme.FloatingTone
import com.telronix.ui.theme.Tone
import com.telronix.ui.theme.collectIsFocusVisibleAsState
import com.telronix.ui.theme.floatingBorder
import com.telronix.ui.theme.focusRing

// The Home parts that reach the online art through the row strips, the cells and the
// carousel: the row list and the row page put together, and the names under which those parts
// reach each other.

/** A [MutableState] that hands every non-null value it is given to [onSet] and holds none. */
private class Forward<T>(private val onSet: (T) -> Unit) : MutableState<T?> {
    /**
     * Because the getter returns null every time, code that reads this state back sees nothing
     * open. Writing openSeries.value = series, as homeRowsOpenPick does, runs onOpenSeries(series)
     * once for each write, and writing null does nothing.
     */
    override var value: T?
        get() = null
        set(v) { v?.let(onSet) }
    /**
     * Destructuring reads through value, so the first component is null every time.
     */
    override fun component1(): T? = value
    /**
     * The setter it returns writes through value, so calling it forwards exactly like a direct
     * assignment.
     */
    override fun component2(): (T?) -> Unit = { value = it }
}

/** Home's row list: the carousel or brand, the stalled line and the rows ([homeRowsBox]). */
@Composable
internal fun BoxWithConstraintsScope.HomeRows(
    state: ShellState, rows: List<HomeRow>, artById: Map<String, MediaItem>, channelTitles: Map<Long, String>,
    watchFor: SeriesWatch, strings: Messages, side: Dp, carouselOn: Boolean, featured: List<FeaturedPick>?,
    recentRow: HomeRow.Recent?, continueRow: HomeRow.Continue?, stalled: Boolean, onRefresh: () -> Unit,
    rowShown: (HomeRow) -> Unit, onArtWanted: (ResumeRecord) -> Unit, onLaterArtWanted: (WatchLaterRecord) -> Unit,
    onOpenSeries: (Series) -> Unit, onSeeAllRow: (HomeRow) -> Unit, listState: LazyListState,
) = homeRowsBox(
    state, side, listState, onLaterArtWanted, carouselOn, recentRow, continueRow, featured, watchFor, channelTitles,
    stalled, onRefresh, rows, rowShown, strings, artById, onArtWanted,
    remember(onOpenSeries) { Forward(onOpenSeries) }, remember(onSeeAllRow) { Forward(onSeeAllRow) },
)

/** "See all" for one row: a header with back, the row's name and count, a way to its chat, then its grid. */
@Composable
internal fun RowPage(
    state: ShellState, row: HomeRow, feed: RowFeed?, channelTitles: Map<Long, String>, chats: List<ChatSummary>,
    artById: Map<String, MediaItem>, onArtWanted: (ResumeRecord) -> Unit, onLaterArtWanted: (WatchLaterRecord) -> Unit,
    onOpenSeries: (Series) -> Unit, onBack: () -> Unit,
) {
    val s = LocalStrings.current
    // Enabled for as long as the page is composed, so the system back action and the header's back
    // button both end in onBack.
    BackHandler(true) { onBack() }
    // Only a Chat row whose chatId appears in chats gets a label-and-action pair. Any other row,
    // or a chat that is no longer listed, gives null, and pageMoreButton then draws nothing.
    val more = (row as? HomeRow.Chat)?.let { r ->
        chats.firstOrNull { it.id == r.chatId }?.let { chat -> s.detailOpenChat(r.title) to { state.openChat(chat) } }
    }
    // With no feed this is null. Otherwise collectAsState subscribes to the feed's state, which
    // must be a StateFlow since no initial value is given, and every new value recomposes the
    // page.
    val fed = feed?.state?.collectAsState()?.value
    // Keyed on both feed and row, so reshape runs once for each new pair rather than on every
    // recomposition. A null feed makes the effect do nothing.
    LaunchedEffect(feed, row) { feed?.reshape(row) }
    // The same margin pads the header and is passed to the body, so the two line up.
    val side = pageMargin()
    Column(Modifier.fillMaxSize()) {
        Row(Modifier.fillMaxWidth().padding(horizontal = side, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            pageBackTooltip(s, onBack)
            // weight(1f) gives the title only the width left over by the back and more buttons, so
            // a long row name ends in an ellipsis instead of pushing the button out.
            Text(row.title(s, channelTitles), Modifier.weight(1f).padding(start = 8.dp), style = MaterialTheme.typography.headlineSmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
            pageMoreButton(more)
        }
        // The body fills whatever height the header leaves and is laid out inside a
        // BoxWithConstraints, so its size comes from the incoming constraints.
        BoxWithConstraints(Modifier.fillMaxSize()) {
            rowPageBody(state, side, fed, row, artById, feed, onOpenSeries, channelTitles, onArtWanted, onLaterArtWanted)
        }
    }
}

/**
 * The name homeRowsBox uses for the list's header item; it forwards every argument unchanged.
 */
@Composable
internal fun LazyItemScope.featuredSection(
    carouselOn: Boolean, recentRow: HomeRow.Recent?, continueRow: HomeRow.Continue?, featured: List<FeaturedPick>?,
    box: BoxWithConstraintsScope, side: Dp, watch: SeriesWatch, titles: Map<Long, String>, state: ShellState, openSeries: MutableState<Series?>,
) = homeRowsViewFeatured(carouselOn, recentRow, continueRow, featured, box, side, watch, titles, state, openSeries)

/**
 * The name homeRowsBox uses for the stalled item; it draws the same line as homeRowStalled.
 */
@Composable
internal fun LazyItemScope.stalledBanner(side: Dp, onRefresh: () -> Unit) = homeRowStalled(side, onRefresh)

/**
 * Used as the row items' key in homeRowsBox.
 */
internal fun rowKey(row: HomeRow): Any = homeRowKey(row)

/**
 * Used as the row items' content type in homeRowsBox, so a row composition is reused only for a
 * row of the same class.
 */
internal fun rowContentType(row: HomeRow): Any = homeRowContentType(row)

/**
 * HomeRowsItem is called with a one-row list, and its result is invoked with this item scope and
 * index 0, so each row is drawn as element 0 of its own list.
 */
@Composable
internal fun LazyItemScope.rowItem(
    row: HomeRow, onRowShown: (HomeRow) -> Unit, s: Messages, titles: Map<Long, String>, side: Dp, sizes: CardSizes,
    state: ShellState, art: Map<String, MediaItem>, onArtWanted: (ResumeRecord) -> Unit, onLaterArtWanted: (WatchLaterRecord) -> Unit,
    openRow: MutableState<HomeRow?>, openSeries: MutableState<Series?>,
) = HomeRowsItem(listOf(row), onRowShown, s, titles, side, sizes, state, art, onArtWanted, onLaterArtWanted, openRow, openSeries)(this, 0)

/** A chat row's cards all belong to the row's chat. */
internal fun chatTitle(row: HomeRow.Chat, @Suppress("UNUSED_PARAMETER") chatId: Long): String = row.title

/**
 * Continue cells sit in boxes sizes.wide wide, while watch-later and new-episode cells use
 * sizes.card. Each record's key must be unique within the row.
 */
internal fun LazyListScope.continueRail(
    row: HomeRow.Continue, sizes: CardSizes, state: ShellState, art: Map<String, MediaItem>, titles: Map<Long, String>, onArtWanted: (ResumeRecord) -> Unit,
) = items(row.records, key = { it.key }) { Box(Modifier.width(sizes.wide)) { ContinueCell(state, it, art, titles, onArtWanted) } }

/**
 * Keyed by record key, so removing one record keeps the other cells' state and position.
 */
internal fun LazyListScope.watchLaterRail(
    row: HomeRow.WatchLater, sizes: CardSizes, state: ShellState, art: Map<String, MediaItem>, onLaterArtWanted: (WatchLaterRecord) -> Unit, onOpenShow: (Series) -> Unit,
) = items(row.records, key = { it.key }) { Box(Modifier.width(sizes.card)) { LaterCell(state, it, art, onLaterArtWanted, onOpenShow) } }

/**
 * Keyed by the episode's item id, so two episodes with the same id in one row would break the lazy
 * row's unique-key rule.
 */
internal fun LazyListScope.newEpisodesRail(row: HomeRow.NewEpisodes, sizes: CardSizes, state: ShellState, titles: Map<Long, String>) =
    items(row.episodes, key = { it.item.id }) { Box(Modifier.width(sizes.card)) { NewEpisodeCell(state, it, titles) } }

/**
 * posterStrip and videoStrip differ only in the cell width they pass to shelf (sizes.poster or
 * sizes.card) and the poster flag (true or false).
 */
internal fun LazyListScope.posterStrip(state: ShellState, entries: List<ShelfEntry>, sizes: CardSizes, chatTitle: (Long) -> String, onOpenSeries: (Series) -> Unit) =
    shelf(state, entries, sizes.poster, true, chatTitle, onOpenSeries)

internal fun LazyListScope.videoStrip(state: ShellState, entries: List<ShelfEntry>, sizes: CardSizes, chatTitle: (Long) -> String, onOpenSeries: (Series) -> Unit) =
    shelf(state, entries, sizes.card, false, chatTitle, onOpenSeries)

internal fun shelfKey(entry: ShelfEntry): Any = entry.key

/**
 * A Show entry gets "show" whatever the flag is; any other entry gets "poster" or "card" by the
 * flag. For example, a Show in a video strip is still typed "show" and reuses only show
 * compositions.
 */
internal fun shelfContentType(poster: Boolean, entry: ShelfEntry): Any = if (entry is ShelfEntry.Show) "show" else if (poster) "poster" else "card"

@Composable
internal fun posterEntryContent(state: ShellState, entry: ShelfEntry, chatTitle: (Long) -> String, onOpenSeries: (Series) -> Unit) =
    shelfPosterCell(state, entry, chatTitle, onOpenSeries)

@Composable
internal fun videoEntryContent(state: ShellState, entry: ShelfEntry, chatTitle: (Long) -> String, onOpenSeries: (Series) -> Unit) =
    shelfCardCell(state, entry, chatTitle, onOpenSeries)

@Composable
internal fun rowPageContinueCell(state: ShellState, record: ResumeRecord, art: Map<String, MediaItem>, titles: Map<Long, String>, onArtWanted: (ResumeRecord) -> Unit) =
    ContinueCell(state, record, art, titles, onArtWanted)

@Composable
internal fun rowPageWatchLaterCell(state: ShellState, record: WatchLaterRecord, art: Map<String, MediaItem>, onLaterArtWanted: (WatchLaterRecord) -> Unit, onOpenSeries: (Series) -> Unit) =
    LaterCell(state, record, art, onLaterArtWanted, onOpenSeries)

@Composable
internal fun rowPageNewEpisodeCell(state: ShellState, episode: NewEpisode, titles: Map<Long, String>) = NewEpisodeCell(state, episode, titles)

/**
 * Casts the row to HomeRow.Chat, so any other kind of row throws here. chatTitle ignores chatId,
 * so every card on a chat page gets the row's title.
 */
internal fun rowPageChatTitle(row: HomeRow, chatId: Long): String = chatTitle(row as HomeRow.Chat, chatId)

/**
 * An id missing from titles gives an empty string rather than null.
 */
internal fun rowPageRecentTitle(titles: Map<Long, String>, chatId: Long): String = titles[chatId].orEmpty()

/**
 * Maps active onto FeaturedPage's current parameter; the rest passes through.
 */
@Composable
internal fun FeaturedSlide(
    pick: FeaturedPick, side: Dp, watch: SeriesWatch, chatTitle: (Long) -> String,
    onPlay: (MediaItem) -> Unit, onDetails: (FeaturedPick) -> Unit, active: Boolean,
) = FeaturedPage(pick, side, watch, chatTitle, onPlay, onDetails, current = active)

/**
 * The first card starts side in from the edge and the last ends side + 8dp in; with a 40dp side
 * that is 40dp and 48dp. Cards are CARD_GAP apart, with 8dp above and below.
 */
@Composable
internal fun HomeStripRow(strip: LazyListState, side: Dp, content: LazyListScope.() -> Unit) = LazyRow(
    state = strip,
    modifier = Modifier.remembersRemoteItem(),
    contentPadding = PaddingValues(start = side, end = side + 8.dp, top = 8.dp, bottom = 8.dp),
    horizontalArrangement = Arrangement.spacedBy(CARD_GAP),
    content = content,
)

/**
 * Extension-form names for stripScrollBackward and stripScrollForward, passing this strip as the
 * first argument.
 */
internal suspend fun LazyListState.scrollStripBack(page: () -> Float) = stripScrollBackward(this, page)

internal suspend fun LazyListState.scrollStripForward(page: () -> Float) = stripScrollForward(this, page)

/**
 * Suspends until the scroll is done. A positive px moves toward later cards and a negative px
 * moves back.
 */
internal suspend fun scrollStripBy(strip: LazyListState, px: Float) {
    strip.scrollBy(px)
}

/** A strip's round edge arrow, never a focus stop; it fills in on hover. */
@Composable
internal fun stripArrowContent(alpha: Float, source: MutableInteractionSource, onClick: () -> Unit, hovered: Boolean, icon: ImageVector, label: String) {
    // Alpha is applied in a graphics layer, so fading the arrow never changes the layout. canFocus
    // = false keeps keyboard focus off it. The hovered argument switches the fill between opaque
    // and 88% surfaceHigh, and the click uses no indication.
    Box(
        Modifier.size(STRIP_ARROW).graphicsLayer { this.alpha = alpha }.focusProperties { canFocus = false }.clip(CircleShape)
            .background(if (hovered) Tone.surfaceHigh else Tone.surfaceHigh.copy(alpha = 0.88f)).border(1.dp, Tone.outline, CircleShape)
            .hoverable(source).clickable(source, null, role = Role.Button, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) { Icon(icon, label, Modifier.size(26.dp), tint = Tone.text) }
}

/**
 * Forwards to CellsLine; each pair's first value comes with its cell content.
 */
@Composable
internal fun LazyItemScope.rowPageLineCells(cells: List<Pair<String, @Composable () -> Unit>>, width: Dp) = CellsLine(cells, width)

/**
 * Forwards the page's feed state, feed, sections and sizes to RowPageItem.
 */
@Composable
internal fun LazyItemScope.rowPageFooter(fed: RowFeed.State, feed: RowFeed, sections: List<Pair<Dp, *>>, sizes: CardSizes) =
    RowPageItem(fed, feed, sections, sizes)

/**
 * Used by homeRowsViewFeatured as the carousel's chat-title lookup.
 */
internal fun featuredTitle(titles: Map<Long, String>, chatId: Long): String = homeRowsTitleFor(titles, chatId)

/**
 * Used by homeRowsViewFeatured as the carousel's play action; it opens the player through
 * homeRowsOpenPlayer.
 */
internal fun playFeaturedItem(state: ShellState, item: MediaItem) = homeRowsOpenPlayer(state, item)

/**
 * On Home, openSeries is the Forward built in HomeRows, so a pick with a series ends in
 * onOpenSeries rather than in any stored state.
 */
internal fun openFeaturedPick(state: ShellState, titles: Map<Long, String>, openSeries: MutableState<Series?>, pick: FeaturedPick) =
    homeRowsOpenPick(state, titles, openSeries, pick)

/**
 * Only the icon depends on forward; the label and the click pass through.
 */
@Composable
internal fun CarouselArrow(forward: Boolean, label: String, onClick: () -> Unit) =
    ArrowButton(if (forward) TmIcons.ArrowForward else TmIcons.ArrowBack, label, onClick)

/** A frosted floating button: the menu tone, a thin border, pressed it shrinks a little. */
@Composable
internal fun LiquidGlassPill(
    shape: Shape, elevation: Dp, onClick: () -> Unit, interactionSource: MutableInteractionSource,
    contentPadding: PaddingValues, liftOnHover: Boolean, modifier: Modifier = Modifier, content: @Composable () -> Unit,
) {
    // pressScale comes first, so the whole pill, its shadow included, scales when pressed. The
    // graphics layer clips to the shape so the shadow, the 85% menu tone and the border all follow
    // it. The content padding sits inside the border.
    Box(
        modifier.pressScale(interactionSource).graphicsLayer { shadowElevation = elevation.toPx(); this.shape = shape; clip = true }
            .background(FloatingTone.menu.copy(alpha = 0.85f)).border(floatingBorder(), shape)
            .then(if (liftOnHover) Modifier.hoverable(interactionSource) else Modifier)
            .clickable(interactionSource, LocalIndication.current, role = Role.Button, onClick = onClick)
            .padding(contentPadding),
    ) { content() }
}

/** The carousel's picks: new ones and ones being watched in turn, those that matched online ([completed]) only. */
internal suspend fun pickFeatured(fresh: List<FeaturedPick>?, resumable: List<FeaturedPick>, completed: Set<String>): List<FeaturedPick> {
    // Collects every pick key not listed in completed. For example, fresh keys {a, b}, resumable
    // {c} and completed {a, c} give {b}. A null fresh list counts as empty here, and a repeated
    // key counts once.
    val noId = (fresh.orEmpty() + resumable).map { it.key }.toSet() - completed
    // The mixer is built from the raw fresh list, the resumable picks and that key set, then
    // called as a function; this call suspends for as long as the mixer does.
    return FeaturedMixer(fresh, resumable, noId)()
}

/**
 * Forwards to featuredFromItem.
 */
internal fun toFeaturedPick(item: MediaItem): FeaturedPick = featuredFromItem(item)

/**
 * Forwards to featuredDescription with the same three arguments.
 */
internal fun featuredPageSemantics(title: String, facts: String, semantics: SemanticsPropertyReceiver) = featuredDescription(title, facts, semantics)

/**
 * Forwards to featuredFocus with the same two arguments.
 */
internal fun featuredPageFocus(current: Boolean, focus: FocusProperties) = featuredFocus(current, focus)

/**
 * This resolves to a one-argument composable featuredTitle, not the (titles, chatId) function
 * defined earlier in this file.
 */
@Composable
internal fun featuredPageTitle(title: String) = featuredTitle(title)

/** "1:02:03" / "4:05": a video's length to the second, or null when it is unknown. */
internal fun exactDurationPill(item: MediaItem?): String? {
    // A null item, a null duration, or zero or less all give null, so a zero length counts as
    // unknown and no pill is drawn.
    val sec = item?.durationSec?.takeIf { it > 0 } ?: return null
    // Hours appear only from 3600 up and are not padded. For example, 3723 gives 1:02:03, 3600
    // gives 1:00:00, 245 gives 4:05 and 59 gives 0:59.
    return if (sec >= 3600) "%d:%02d:%02d".format(sec / 3600, sec / 60 % 60, sec % 60) else "%d:%02d".format(sec / 60, sec % 60)
}

/**
 * A Home card: the art over its title lines; a click plays (or runs [onClick]), a right-click
 * opens [menu]. Poster cards stand 2:3, the others 16:9. Focused from the keyboard, its art wears
 * the focus frame.
 */
@OptIn(ExperimentalComposeUiApi::class)
@Composable
private fun HomeCard(
    state: ShellState, item: MediaItem, chatTitle: String, lines: List<String>, poster: Boolean, onClick: (() -> Unit) -> Unit,
    menu: (@Composable (close: () -> Unit) -> Unit)? = null,
    art: @Composable BoxScope.() -> Unit = {},
) {
    // Attached to the card so refocus can hand it to state.focusBack. The default click path
    // passes refocus on to state.play.
    val focus = remember { FocusRequester() }
    // Set true by a secondary-button press and set false by dismissing the menu or by an item's
    // close callback.
    var menuOpen by remember { mutableStateOf(false) }
    val refocus = { state.focusBack(focus) }
    val interaction = remember { MutableInteractionSource() }
    // Only visible (keyboard-style) focus counts, so clicking with a pointer does not draw the
    // focus ring.
    val focused by interaction.collectIsFocusVisibleAsState()
    // focusRequester comes before clickable so it attaches to the clickable's focus target below
    // it. The right-button listener is added only when there is a menu to open.
    Column(
        Modifier.focusRequester(focus)
            .then(if (menu != null) Modifier.onPointerEvent(PointerEventType.Press) { if (it.buttons.isSecondaryPressed) menuOpen = true } else Modifier)
            .clickable(interaction, LocalIndication.current, role = Role.Button) { onClick(refocus) },
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // The height follows the full width: a 120dp poster stands 180dp tall, and a 160dp card is
        // 90dp tall.
        Box(Modifier.fillMaxWidth().aspectRatio(if (poster) 2f / 3f else 16f / 9f).clip(MaterialTheme.shapes.medium).focusRing(focused, MaterialTheme.shapes.medium)) {
            // Later children of the Box draw above earlier ones, so art() paints over the video
            // art.
            VideoArt(item, Modifier.fillMaxSize(), chatTitle)
            art()
        }
        // A renamed video's first line is the title it was given.
        (listOf(correctedTitle(item.chatId, item.messageId, lines.first())) + lines.drop(1)).filter { it.isNotBlank() }.forEachIndexed { i, line ->
            Text(
                line, maxLines = 1, overflow = TextOverflow.Ellipsis,
                style = if (i == 0) MaterialTheme.typography.titleSmall else MaterialTheme.typography.labelMedium,
                color = if (i == 0) Tone.text else Tone.muted,
            )
        }
        // The menu content gets a close callback that resets menuOpen, so each item can shut the
        // menu before running its action.
        if (menu != null) TmDropdownMenu(menuOpen, { menuOpen = false }) { menu { menuOpen = false } }
    }
}

/**
 * The first padding keeps the pill 6dp from the bottom-end corner; the second pads the text inside
 * the 70% black background.
 */
@Composable
private fun BoxScope.Pill(text: String) = Text(
    text, Modifier.align(Alignment.BottomEnd).padding(6.dp).background(Color.Black.copy(alpha = 0.7f), RoundedCornerShape(4.dp)).padding(horizontal = 6.dp, vertical = 2.dp),
    color = Color.White, style = MaterialTheme.typography.labelSmall,
)

/**
 * A video card of Home's rows. Without [onClick] or [onPlay] a click plays the video. [selectable] is
 * taken as Continue watching's cell passes it; the card takes the focus either way.
 */
@Composable
internal fun Poster(
    state: ShellState, nav: KeyboardNav?, index: Int, item: MediaItem, chatTitle: String, progressFraction: Float?,
    overlay: @Composable () -> Unit, metaLine: String, menu: (@Composable (close: () -> Unit) -> Unit)? = null,
    thirdLine: String? = null, selectable: Boolean = true, laterReason: String? = null, showProgress: Boolean = true,
    showDuration: Boolean = true, badge: (@Composable () -> Unit)? = null, onPlay: ((() -> Unit) -> Unit)? = null,
    onClick: ((() -> Unit) -> Unit)? = null,
) {
    // navCell is added only when a KeyboardNav is given, with index as this card's place in it.
    val cell = if (nav != null) Modifier.navCell(nav, index) else Modifier
    Box(cell) {
        // The first line is laterReason, else thirdLine, else the item title; metaLine comes
        // second. The click prefers onClick, then onPlay, then playing the item. For example, a
        // null reason with thirdLine "S1 E2" gives ["S1 E2", metaLine].
        HomeCard(
            state, item, chatTitle, listOfNotNull(laterReason ?: thirdLine ?: item.title, metaLine), poster = false,
            onClick = onClick ?: onPlay ?: { refocus -> state.play(item, chatTitle, refocus) }, menu = menu,
        ) {
            // The overlay draws first, so the duration pill, the progress bar and the badge all
            // paint above it.
            overlay()
            if (showDuration) exactDurationPill(item)?.let { Pill(it) }
            // Drawn only when a fraction exists and showProgress is true. It spans the bottom edge
            // and draws after the pill, so it covers the pill where the two overlap.
            if (showProgress && progressFraction != null) LinearProgressIndicator({ progressFraction }, Modifier.align(Alignment.BottomStart).fillMaxWidth(), color = Tone.accent)
            // Placed at the top-start corner, 6dp in, opposite the bottom-end duration pill.
            badge?.let { Box(Modifier.align(Alignment.TopStart).padding(6.dp)) { it() } }
        }
    }
}

/** A Continue card's art over the plain one: its online poster on Home, and how far it was watched along the bottom. */
@Composable
internal fun ResumeProgressOverlay(record: ResumeRecord, item: MediaItem) = ContinueContent(record, item)

/**
 * The badge's text is the new-episodes row string, drawn on the accent colour.
 */
@Composable
internal fun NewBadge() = Text(
    LocalStrings.current.homeRowNewEpisodes, Modifier.background(Tone.accent, RoundedCornerShape(4.dp)).padding(horizontal = 6.dp, vertical = 2.dp),
    color = Tone.onAccent, style = MaterialTheme.typography.labelSmall, maxLines = 1,
)

/**
 * Takes no close callback; each item runs its given lambda directly.
 */
@Composable
internal fun LaterMenu(onOpenShow: () -> Unit, onRemove: () -> Unit) {
    val s = LocalStrings.current
    DropdownMenuItem({ Text(s.homeSeeShow) }, onOpenShow)
    DropdownMenuItem({ Text(s.homeRemoveLater) }, onRemove)
}

/** A saved-for-later video: its card, and a menu to remove it or see its details. */
@Suppress("UNUSED_PARAMETER")
@Composable
internal fun Reel(
    state: ShellState, item: MediaItem, generation: Int, chatTitle: String, laterReason: String?, lastChapter: String?,
    exactLabel: String?, onRequestDelete: () -> Unit, onOpenAbout: () -> Unit,
) {
    val s = LocalStrings.current
    // Lines are the reason or the title, then the chat title. Each menu item calls close() before
    // its action; details opens the detail view and then runs onOpenAbout.
    HomeCard(
        state, item, chatTitle, listOfNotNull(laterReason ?: item.title, chatTitle), poster = false,
        onClick = { refocus -> state.play(item, chatTitle, refocus) },
        menu = { close ->
            DropdownMenuItem({ Text(s.homeRemoveLater) }, { close(); onRequestDelete() })
            DropdownMenuItem({ Text(s.detailOpenDetails) }, { close(); state.openDetail(DetailRequest(item, chatTitle, true)); onOpenAbout() })
        },
    ) { (exactLabel ?: exactDurationPill(item))?.let { Pill(it) } }
}

/** A film or clip on a chat shelf: click plays it, [poster] stands it upright. */
@Composable
internal fun MovieCard(state: ShellState, item: MediaItem, facts: String, poster: Boolean) {
    // Looked up once and used for the art, the click and the play call.
    val chat = state.chatTitleOf(item.chatId)
    // The first line is the shelf's tile title for the item and the second is facts; a blank line
    // is dropped by HomeCard.
    HomeCard(state, item, chat, listOf(com.telronix.data.SeriesShelf.tileTitle(item), facts), poster, { refocus -> state.play(item, chat, refocus) }) {
        exactDurationPill(item)?.let { Pill(it) }
    }
}

/**
 * compact is ignored; every tile shows the item title over the chat title.
 */
@Suppress("UNUSED_PARAMETER")
@Composable
internal fun MediaTile(state: ShellState, item: MediaItem, chatTitle: String, compact: Boolean = false, poster: Boolean = false) =
    HomeCard(state, item, chatTitle, listOf(item.title, chatTitle), poster, { refocus -> state.play(item, chatTitle, refocus) })

/**
 * Fills its parent, with no chat title passed to VideoArt.
 */
@Composable
internal fun RecordArt(item: MediaItem) = VideoArt(item, Modifier.fillMaxSize())

/** Takes [record] out of Watch later. */
internal suspend fun runLaterRemoval(state: ShellState, record: WatchLaterRecord) {
    // remove takes a set of keys; here it is a one-element set holding this record's key.
    state.watched.watchLater.remove(setOf(record.key))
}

