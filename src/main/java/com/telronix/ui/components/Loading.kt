package com.telronix.ui.components

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.drawOutline
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.telronix.ui.i18n.LocalStrings
import com.telronix.ui.theme.Motion
import com.telronix.ui.theme.Tone

/**
 * The sweep shared by a screen's skeletons, so they all shine in step. [phase] runs 0..1 and
 * stays at 0 under reduced motion.
 */
class Shimmer internal constructor(internal val phase: State<Float>)

@Composable
fun rememberShimmer(): Shimmer {
    if (Motion.reduced) return remember { Shimmer(mutableFloatStateOf(0f)) }
    val phase = rememberInfiniteTransition(label = "shimmer").animateFloat(
        0f, 1f, infiniteRepeatable(tween(1_200, easing = LinearEasing), RepeatMode.Restart), label = "phase",
    )
    return remember(phase) { Shimmer(phase) }
}

/** A placeholder block in [shape] with a light band sweeping across it while content loads. */
@Composable
fun SkeletonBox(shimmer: Shimmer, modifier: Modifier = Modifier, shape: Shape = MaterialTheme.shapes.small) {
    val base = Tone.surfaceHigh
    val shine = Tone.outline
    Box(
        modifier.drawBehind {
            // The phase is read here, in the draw pass, so the sweep redraws without recomposing.
            val x = (shimmer.phase.value * 2f - 0.5f) * size.width
            val brush = Brush.linearGradient(
                listOf(base, shine, base),
                start = Offset(x - size.width / 2, 0f),
                end = Offset(x + size.width / 2, size.height),
            )
            drawOutline(shape.createOutline(size, layoutDirection, this), brush)
        },
    )
}

/** The picture of an empty or failed screen: [icon] on a soft disc of its own [tint]. */
@Composable
fun EmptyArt(icon: ImageVector, modifier: Modifier = Modifier, tint: Color = Tone.muted) {
    Box(
        modifier.size(88.dp).background(tint.copy(alpha = 0.14f), CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        Icon(icon, contentDescription = null, Modifier.size(44.dp), tint = tint)
    }
}

/**
 * The end of a paged list: [loading] shows [loadingContent] (usually skeletons), a [failure]
 * shows its message with a retry, and otherwise nothing.
 */
@Composable
fun PageFoot(
    loading: Boolean,
    failure: String?,
    onRetry: () -> Unit,
    modifier: Modifier = Modifier,
    loadingContent: @Composable () -> Unit,
) {
    when {
        // A failure wins over loading: the retry is the one thing the user can do.
        failure != null -> Column(
            modifier.fillMaxWidth().padding(vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(failure, color = Tone.muted, style = MaterialTheme.typography.bodyMedium, textAlign = TextAlign.Center)
            TextButton(onClick = onRetry) { Text(LocalStrings.current.commonTryAgain) }
        }
        loading -> Box(modifier) { loadingContent() }
    }
}
