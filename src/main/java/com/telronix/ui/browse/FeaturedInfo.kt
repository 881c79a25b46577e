package com.telronix.ui.browse

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import com.telronix.data.FeaturedPick
import com.telronix.online.MetaInfo
import com.telronix.ui.theme.Tone

/**
 * What the featured carousel says under a pick's title: year, genres and rating on one line, then
 * the synopsis. Without online details ([meta] null) it shows nothing, as the title says enough.
 */
@Composable
fun FeaturedInfo(
    pick: FeaturedPick,
    meta: MetaInfo?,
    modifier: Modifier = Modifier,
    synopsisLines: Int = 3,
    spacing: Dp,
    metaLines: Int = 1,
) {
    meta ?: return
    // A lone episode names itself ("S1E2") before the show's details.
    val facts = listOfNotNull(
        pick.loneEpisodeCode,
        meta.year.takeIf { it > 0 }?.toString(),
        meta.genres.take(3).joinToString(" · ").ifEmpty { null },
        meta.imdbRating?.let { "IMDb $it" } ?: meta.rating.takeIf { it > 0 }?.let { "★ %.1f".format(it) },
    )
    Column(modifier, verticalArrangement = Arrangement.spacedBy(spacing)) {
        if (facts.isNotEmpty()) Text(
            facts.joinToString("  •  "), color = Tone.textSecondary, style = MaterialTheme.typography.bodyMedium,
            maxLines = metaLines, overflow = TextOverflow.Ellipsis,
        )
        if (meta.overview.isNotBlank()) Text(
            meta.overview, color = Tone.textSecondary, style = MaterialTheme.typography.bodyLarge,
            maxLines = synopsisLines, overflow = TextOverflow.Ellipsis,
        )
    }
}
