package com.telronix.desktop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.telronix.ui.components.Shimmer
import com.telronix.ui.components.SkeletonBox
import com.telronix.ui.components.rememberShimmer
import com.telronix.ui.theme.Avatar

/**
 * Shimmering placeholder building blocks that mirror the shapes of the real
 * rows / cards, built from [SkeletonBox]. One shared [Shimmer] drives every box
 * in a list so the whole skeleton pulses in unison.
 */

/**
 * A grid of [PosterSkeleton]s shaped like the media category grid:
 * [SKELETON_CARDS] adaptive cells with staggered title lengths. Posters get a
 * 2/3 image, wide cards 16/9.
 */
@Composable
fun VideoGridSkeleton(
    cellWidth: Dp,
    posters: Boolean,
    modifier: Modifier = Modifier,
    nameBelow: Boolean = true,
) {
    val shimmer = rememberShimmer()
    LazyVerticalGrid(
        columns = GridCells.Adaptive(cellWidth),
        modifier = modifier.fillMaxSize(),
        contentPadding = PaddingValues(
            start = 24.dp,
            top = 8.dp,
            end = 32.dp,
            bottom = 24.dp,
        ),
        verticalArrangement = Arrangement.spacedBy(20.dp),
        horizontalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        // The card count is fixed at 36 whatever the column count, so the last row may be partly
        // filled.
        items(SKELETON_CARDS) { idx ->
            PosterSkeleton(shimmer = shimmer, poster = posters, index = idx, nameBelow = nameBelow)
        }
    }
}

@Composable
fun PosterSkeleton(
    shimmer: Shimmer,
    poster: Boolean,
    index: Int = 0,
    nameBelow: Boolean = true,
    modifier: Modifier = Modifier,
) {
    // Mirror the real poster card: 2 text lines only when the poster title sits
    // below the artwork, and matching gaps between image and text.
    val typography = MaterialTheme.typography
    Column(modifier = modifier, verticalArrangement = Arrangement.spacedBy(4.dp)) {
        // This bottom padding plus the column's 4dp spacing gives an 8dp gap between the artwork
        // and the first text line.
        SkeletonBox(
            shimmer = shimmer,
            modifier = Modifier
                .padding(bottom = 4.dp) // artwork/text gap
                .fillMaxWidth()
                .aspectRatio(if (poster) 2f / 3f else 16f / 9f),
            shape = MaterialTheme.shapes.medium,
        )
        // Drop the name lines when the title isn't shown below, and match each
        // height to the rendered text rather than a fixed placeholder block. Vary
        // the bar length so the grid reads as real content, not a uniform block.
        val name = NAME_FRACTIONS[index % NAME_FRACTIONS.size]
        // index must not be negative. A negative remainder would index outside NAME_FRACTIONS.
        // Index 9 maps to slot 2, which is 0.94.
        if (poster) {
            // The two-line name block is drawn only when the title sits below the artwork. The 0.5
            // caption line is always shown.
            if (nameBelow) {
                SkeletonText(shimmer, typography.bodyMedium, lines = 2, fraction = name)
            }
            SkeletonText(shimmer, typography.labelSmall, fraction = 0.5f)
        } else {
            // Wide cards use a single titleSmall name line and a 0.45 labelMedium line instead of
            // the poster's two-line block.
            if (nameBelow) SkeletonText(shimmer, typography.titleSmall, fraction = name)
            SkeletonText(shimmer, typography.labelMedium, fraction = 0.45f)
        }
    }
}

/**
 * Horizontal span fractions (0..1 of available width) cycled per item/line so
 * the skeleton list varies like real content instead of a uniform block of bars.
 */
private val NAME_FRACTIONS = listOf(0.86f, 0.62f, 0.94f, 0.7f, 0.8f, 0.55f, 0.9f)

/** Number of placeholder rows shown while the chat list is loading. */
private const val SKELETON_ROWS = 16

/** Number of placeholder posters shown while a category is loading. */
private const val SKELETON_CARDS = 36

/**
 * Skeleton text sized to a [TextStyle]'s line height, so once the real text
 * resolves its lines land on this box and nothing shifts. [fraction] of the row
 * width; for a multi-line block, every line but the last spans the full fraction
 * while the last is shorter so the paragraph reads as a left-aligned ragged edge.
 * [fraction] can vary per call site for natural, staggered block lengths.
 */
@Composable
fun SkeletonText(
    shimmer: Shimmer,
    style: TextStyle,
    modifier: Modifier = Modifier,
    lines: Int = 1,
    fraction: Float = 1f,
) {
    // Converted with the current density so each slot is exactly as tall as one line of the same
    // style when rendered.
    val lineHeight = with(LocalDensity.current) { style.lineHeight.toDp() }
    // Each text line sits in its own lineHeight-tall slot, with the bar centered
    // inside it - exactly how real text lays out. This keeps the block's total
    // height equal to `lines * lineHeight`, matching the rendered
    // `Text(maxLines = lines)` block, so swapping skeleton for text never shifts
    // the layout below (e.g. the poster grid).
    Column(modifier = modifier) {
        // With lines at zero or below the range is empty: no slots are drawn and the block has
        // zero height. With lines = 2 and fraction 0.86, the first bar spans 0.86 of the width and
        // the tail bar 0.516.
        for (line in 0 until lines) {
            Box(
                modifier = Modifier.fillMaxWidth().height(lineHeight),
                contentAlignment = Alignment.CenterStart,
            ) {
                // Shorter tail line (0.6x) so the paragraph's ragged edge reads as
                // natural wrapping, mirroring real text.
                val span = if (lines > 1 && line == lines - 1) fraction * 0.6f else fraction
                // The bar fills 62% of its slot and is centred in it. At a 20dp line height that
                // is a 12.4dp bar with 3.8dp above and below. Only the bar shrinks, so the block
                // still measures lines * lineHeight.
                SkeletonBox(
                    shimmer = shimmer,
                    modifier = Modifier.fillMaxWidth(span).height(lineHeight * 0.62f),
                    shape = RoundedCornerShape(4.dp),
                )
            }
        }
    }
}

/** A loading subtitle line shaped like the real one, so it doesn't bounce when it resolves. */
@Composable
fun SubtitleSkeleton(modifier: Modifier = Modifier) {
    val shimmer = rememberShimmer()
    // The fixed 96dp width bounds the bar: with the default fraction of 1 it spans the full 96dp.
    SkeletonText(shimmer, MaterialTheme.typography.bodyMedium, modifier = modifier.width(96.dp))
}

/** Two placeholder rows shaped like chat list rows. */
@Composable
fun MoreChatsSkeleton() {
    val shimmer = rememberShimmer()
    val typography = MaterialTheme.typography
    // These rows repeat ChatListSkeleton's spacing, padding, avatar size and trailing spacer, so
    // they line up when shown below real chat rows.
    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
        repeat(2) { idx ->
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 10.dp),
                horizontalArrangement = Arrangement.spacedBy(16.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                SkeletonBox(shimmer, Modifier.size(Avatar.compact + 8.dp), CircleShape)
                Column(modifier = Modifier.weight(1f)) {
                    // Name bars are shortened to 60% of the cycled fraction. For the first row
                    // that is 0.86 * 0.6 = 0.516 of the text column.
                    SkeletonText(
                        shimmer,
                        typography.titleMedium,
                        fraction = NAME_FRACTIONS[idx % NAME_FRACTIONS.size] * 0.6f
                    )
                    SkeletonText(shimmer, typography.bodySmall, fraction = 0.18f)
                }
                // This matches the fixed 48x48 space at the end of ChatListSkeleton rows, so the
                // text column has the same width in both lists.
                Spacer(Modifier.width(48.dp).height(48.dp))
            }
        }
    }
}

/**
 * Skeleton rows shaped like the live chat list: an avatar circle plus two text
 * lines per row.
 */
@Composable
fun ChatListSkeleton(modifier: Modifier = Modifier) {
    val shimmer = rememberShimmer()
    val typography = MaterialTheme.typography
    LazyColumn(
        modifier = modifier.fillMaxSize().padding(end = 12.dp),
        contentPadding = PaddingValues(horizontal = pageMargin() - 12.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        // Rows cycle through NAME_FRACTIONS, so rows 0 and 7 get the same name length.
        items(SKELETON_ROWS) { idx ->
            Row(
                modifier =
                    Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 10.dp),
                horizontalArrangement = Arrangement.spacedBy(16.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Avatar circle.
                SkeletonBox(shimmer, Modifier.size(Avatar.compact + 8.dp), CircleShape)
                Column(modifier = Modifier.weight(1f)) {
                    // Vary the name length so the list reads as real content, not a
                    // uniform block.
                    SkeletonText(
                        shimmer,
                        typography.titleMedium,
                        fraction = NAME_FRACTIONS[idx % NAME_FRACTIONS.size] * 0.6f,
                    )
                    SkeletonText(shimmer, typography.bodySmall, fraction = 0.18f)
                }
                // Fixed 48x48 space reserved at the end of the row.
                Spacer(Modifier.width(48.dp).height(48.dp))
            }
        }
    }
}
