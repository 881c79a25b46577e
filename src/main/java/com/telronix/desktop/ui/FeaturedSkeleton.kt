/*
 * Draws a loading placeholder for a featured hero area: a shimmering full-size backdrop with a
 * column of title, synopsis and call-to-action bars at the bottom start. One shimmer value from
 * rememberShimmer is passed to every SkeletonBox.
 */
package com.telronix.desktop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.telronix.ui.browse.HERO_PILL_HEIGHT
import com.telronix.ui.components.SkeletonBox
import com.telronix.ui.components.rememberShimmer

/** Loading placeholder: a full-size shimmer backdrop with bars and a pill at the bottom start. */
@Composable
internal fun FeaturedSkeleton(side: Dp) {
    val shimmer = rememberShimmer()
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        // Declared first, so it is drawn beneath the column of bars.
        SkeletonBox(shimmer, Modifier.fillMaxSize(), RectangleShape) // backdrop
        // The column's width is min(available width after padding, WORDS_WIDTH), so the bar
        // fractions below apply to that width; if it came to 600.dp, the title bar would be 420.dp
        // wide.
        Column(
            Modifier.align(Alignment.BottomStart)
                .padding(start = side + HERO_START_EXTRA, top = 0.dp, end = 0.dp, bottom = 12.dp)
                .widthIn(max = WORDS_WIDTH).fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            SkeletonBox(shimmer, Modifier.fillMaxWidth(.7f).height(40.dp), RoundedCornerShape(8.dp)) // title
            SkeletonBox(shimmer, Modifier.fillMaxWidth(.45f).height(16.dp), RoundedCornerShape(8.dp)) // synopsis
            // The 6.dp top padding adds to the column's 10.dp spacing, putting the pill 16.dp
            // below the synopsis bar.
            SkeletonBox(
                shimmer, Modifier.padding(top = 6.dp).fillMaxWidth(.4f).height(HERO_PILL_HEIGHT),
                CircleShape,
            ) // CTA
        }
    }
}
