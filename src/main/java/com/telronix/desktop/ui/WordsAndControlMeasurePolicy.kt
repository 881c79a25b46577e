/*
 * Measures the control first at full width, gives the label the remaining width, then centers both
 * in one row or stacks the label above the control.
 */
package com.telronix.desktop.ui

import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp

/**
 * Two-column (label on the left, control on the right). If the space left beside the control is under
 * half the width and the label wants more than that, stack them on separate lines instead.
 */
internal object WordsAndControlMeasurePolicy : MeasurePolicy {
    override fun MeasureScope.measure(measurables: List<Measurable>, constraints: Constraints): MeasureResult {
        val totalWidth = constraints.maxWidth
        val gapPx = 16.dp.roundToPx()
        val control = measurables[1].measure(Constraints(maxWidth = totalWidth))
        // The gap counts only if the control has width; 400 px total, a 150 px control and a 16 px
        // gap leave 234 px, and a negative result is clamped to 0 below.
        val labelMaxWidth = totalWidth - control.width - if (control.width > 0) gapPx else 0
        // Stacking needs both tests: with 234 px left out of 400, 234 is not under 200, so the row
        // layout is kept.
        val stack = labelMaxWidth < totalWidth / 2 && measurables[0].maxIntrinsicWidth(constraints.maxHeight) > labelMaxWidth

        val label = measurables[0].measure(
            Constraints(maxWidth = if (stack) totalWidth else labelMaxWidth.coerceAtLeast(0)),
        )
        return if (stack) {
            val stackGap = 8.dp.roundToPx()
            val height = label.height + stackGap + control.height
            layout(totalWidth, height.coerceAtLeast(constraints.minHeight)) {
                label.placeRelative(0, 0)
                control.placeRelative(0, label.height + stackGap)
            }
        } else {
            val rowHeight = maxOf(label.height, control.height).coerceAtLeast(constraints.minHeight)
            layout(totalWidth, rowHeight) {
                // Row mode centers both vertically and pins the control to the right edge.
                label.placeRelative(0, (rowHeight - label.height) / 2)
                control.placeRelative(totalWidth - control.width, (rowHeight - control.height) / 2)
            }
        }
    }
}
