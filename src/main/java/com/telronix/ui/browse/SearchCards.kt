/*
 * Draws the search palette's rows: a card for a found title, and a shimmering placeholder of the
 * same shape while results are still loading. The card is built from the group's lead copy, with a
 * 16:9 picture that carries a watch-progress bar along its bottom edge, followed by the title and
 * a line of facts. The placeholder uses the same padding, spacing and art size, so a row keeps its
 * layout when the real card replaces it.
 */
package com.telronix.ui.browse

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.telronix.data.ChatSummary
import com.telronix.data.MediaItem
import com.telronix.data.ResultGroup
import com.telronix.data.SeriesShelf
import com.telronix.ui.components.SkeletonBox
import com.telronix.ui.components.rememberShimmer
import com.telronix.ui.i18n.LocalStrings
import com.telronix.ui.theme.Tone

/**
 * A found title in the search palette: the lead copy's picture with how far it was watched
 * ([progress]), its title, and its chat, size, quality and number of copies.
 */
@Composable
fun SearchResultCard(
    group: ResultGroup,
    chats: Map<Long, ChatSummary>,
    progress: (MediaItem) -> Float,
    modifier: Modifier = Modifier,
    selected: Boolean = false,
    artHeight: Dp = 52.dp,
) {
    val s = LocalStrings.current
    val lead = group.lead
    // A selected row gets the focus colour at 18% opacity; any other row stays transparent, so the
    // palette's background shows through.
    Row(
        modifier.background(if (selected) Tone.focusFill.copy(alpha = 0.18f) else Color.Transparent).padding(horizontal = 12.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The art box is 16:9 at artHeight, so the default 52.dp gives a width of 52 × 16 / 9 ≈
        // 92.4.dp.
        Box(Modifier.size(artHeight * 16 / 9, artHeight).clip(RoundedCornerShape(6.dp))) {
            VideoArt(lead, Modifier.fillMaxWidth().fillMaxHeight(), chats[lead.chatId]?.title.orEmpty())
            // Progress is a fraction of the box's width, so 0.25 fills a quarter of it; the bar is
            // drawn only when the fraction is above zero.
            progress(lead).takeIf { it > 0f }?.let { done ->
                Box(Modifier.align(Alignment.BottomStart).fillMaxWidth(done).height(3.dp).background(Tone.accent))
            }
        }
        Column(Modifier.weight(1f)) {
            // Uses the shelf's title, which names the show and episode for an episode, and falls
            // back to the item's own title when that comes out blank.
            Text(SeriesShelf.tileTitle(lead).ifBlank { lead.title }, color = Tone.text, style = MaterialTheme.typography.bodyLarge, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // Each fact is dropped when it is missing: a size of zero is left out, and the copies
            // count appears only for a group of two or more. A single copy with no size and no
            // quality tag shows just the chat's title.
            Text(
                listOfNotNull(
                    chats[lead.chatId]?.title,
                    s.formatter.size(lead.sizeBytes).takeIf { lead.sizeBytes > 0 },
                    lead.qualityTags.firstOrNull(),
                    group.copies.size.takeIf { it > 1 }?.let(s::detailVersions),
                ).joinToString(" · "),
                color = Tone.muted, style = MaterialTheme.typography.bodySmall, maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

/** A search result still on its way. */
@Composable
fun SearchResultSkeleton(modifier: Modifier = Modifier, artHeight: Dp = 52.dp) {
    val shimmer = rememberShimmer()
    Row(modifier.padding(horizontal = 12.dp, vertical = 6.dp), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
        // The skeleton uses the same 16:9 size as the card's art, so the two line up.
        SkeletonBox(shimmer, Modifier.size(artHeight * 16 / 9, artHeight))
        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            SkeletonBox(shimmer, Modifier.width(220.dp).height(14.dp))
            SkeletonBox(shimmer, Modifier.width(140.dp).height(10.dp))
        }
    }
}
