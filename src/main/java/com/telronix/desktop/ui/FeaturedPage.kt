/*
 * Lays out one featured pick as a full-size box, with its title art, info block and a row holding
 * a play pill and a details button pinned to the bottom start. The pick, the watch state and the
 * strings are first turned into a title, a facts string, a play target and a play label. These are
 * remembered and then feed the semantics, the title art and the buttons. For a series, the watch
 * progress picks the next episode and the item actually played; otherwise the pick's own item is
 * played. Focus handling for the column depends on whether this page is the current one.
 */
package com.telronix.desktop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.telronix.data.FeaturedPick
import com.telronix.data.MediaItem
import com.telronix.data.Series
import com.telronix.data.SeriesShelf
import com.telronix.i18n.Messages
import com.telronix.ui.browse.FeaturedInfo
import com.telronix.ui.browse.HERO_PILL_HEIGHT
import com.telronix.ui.browse.HeroPill
import com.telronix.ui.browse.SeriesWatch
import com.telronix.ui.browse.seriesPlayLabel
import com.telronix.ui.components.warmUpOnIntent
import com.telronix.ui.i18n.LocalStrings
import com.telronix.ui.icons.TmIcons
import com.telronix.ui.online.TitleArt
import com.telronix.ui.online.rememberMeta

// One featured hero page: its title art, facts, and the play and details buttons.
@Composable
internal fun FeaturedPage(
    pick: FeaturedPick,
    side: Dp,
    watch: SeriesWatch,
    chatTitle: (Long) -> String,
    onPlay: (MediaItem) -> Unit,
    onDetails: (FeaturedPick) -> Unit,
    current: Boolean,
    modifier: Modifier = Modifier
) {
    val s: Messages = LocalStrings.current
    val item: MediaItem = pick.item
    val series: Series? = pick.series
    // Runs on every recomposition without remembering; the result is one of the keys for the facts
    // string below.
    val chat: String = chatTitle(item.chatId)
    val meta = rememberMeta(item, pick.isShow)
    // Titled by the series where there is one, then by the lone episode, then by the shelf's tile title;
    // a rename of the video stands over all three.
    val title: String = correctedTitle(item.chatId, item.messageId, remember(pick) {
        series?.title?.takeUnless { it.isBlank() } ?: pick.loneEpisode?.title ?: SeriesShelf.tileTitle(
            item
        )
    })
    // Title is among the keys because the rename lookup can change it while the pick stays the
    // same, and the facts would then go stale.
    val facts: String = remember(pick, title, chat, s) { featuredFacts(pick, title, chat, s) }
    // The play label names the episode to play for a series or a lone episode; otherwise it reads
    // Resume when a position is saved and Play when not.
    val progress = remember(series, watch) { series?.let { watch.progress(it) } }
    // When progress names no next episode, the series' first episode stands in; this is still null
    // for a series with no episodes.
    val next = progress?.next ?: series?.episodes?.firstOrNull()
    // Uses the same three-way non-null test as the first label branch, so the label and the item
    // that actually plays always describe the same episode.
    val playItem = if (series != null && next != null && progress != null) watch.pick(
        next,
        progress
    ) else item
    val playLabel = when {
        series != null && next != null && progress != null -> seriesPlayLabel(
            next.code,
            watch.pointOf(next),
            progress.watched > 0
        )

        // A lone episode reads the saved point of the pick's own item and always passes false as
        // the third argument, while a series passes whether any episode has been watched.
        pick.loneEpisodeCode != null -> seriesPlayLabel(
            pick.loneEpisodeCode ?: "",
            watch.point(item),
            false
        )

        else -> if ((watch.point(item)?.positionMs ?: 0L) > 0L) s.commonResume else s.commonPlay
    }

    // Semantics are built from the final title and facts, so assistive tools read the same text
    // that is shown.
    Box(
        modifier = modifier
            .fillMaxSize()
            .semantics { featuredPageSemantics(title, facts, this) },
        contentAlignment = Alignment.TopStart
    ) {
        // Start padding is the side inset plus HERO_START_EXTRA, while the end uses only the side
        // inset; the width cap keeps the text block from spanning the whole page.
        Column(
            modifier = Modifier
                .align(Alignment.BottomStart)
                .focusProperties { featuredPageFocus(current, this) }
                .padding(start = side + HERO_START_EXTRA, end = side, bottom = PAGE_FOOT)
                .widthIn(max = WORDS_WIDTH),
            verticalArrangement = Arrangement.spacedBy(WORDS_GAP),
            horizontalAlignment = Alignment.Start
        ) {
            TitleArt(
                meta = meta,
                maxWidth = DESKTOP_LOGO_MAX_WIDTH,
                maxHeight = DESKTOP_LOGO_MAX_HEIGHT,
                title = { featuredPageTitle(title) }
            )
            FeaturedInfo(
                pick,
                meta,
                Modifier.widthIn(max = INFO_WIDTH),
                synopsisLines = 3,
                spacing = 22.dp,
                metaLines = 2,
            )
            Spacer(Modifier.height(6.dp))
            Row(
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The warm-up modifier gets the same playItem as the click handler, so the item
                // prepared is the one that plays.
                HeroPill(
                    label = playLabel,
                    onClick = { onPlay(playItem) },
                    modifier = Modifier.warmUpOnIntent(playItem)
                )
                // The button is sized to HERO_PILL_HEIGHT so it lines up with the play pill, and
                // it hands over the whole pick rather than the play item.
                RoundButton(TmIcons.Info, s.detailOpenDetails, HERO_PILL_HEIGHT) {
                    onDetails(
                        pick
                    )
                }
            }
        }
    }
}
