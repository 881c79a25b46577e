/*
 * Builds stroked vector icons for settings rows from SVG-style path strings, all through one
 * private builder. Each property is lazy, so its ImageVector is parsed and built once on first
 * read and then reused.
 */
package com.telronix.desktop.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathFillType
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathParser
import androidx.compose.ui.unit.dp

/**
 * The settings glyphs TmIcons doesn't carry.
 */
internal object SettingsGlyphs {
    /** A mouse body with a scroll wheel, for the Mouse settings category. */
    val mouse: ImageVector by lazy {
        // The two strings become two separately stroked paths inside one 24-unit vector, sharing
        // the same stroke settings.
        glyph(
            "Mouse",
            "M12 2.5C8.41 2.5 5.5 5.41 5.5 9V15C5.5 18.59 8.41 21.5 12 21.5C15.59 21.5 18.5 18.59 18.5 15V9C18.5 5.41 15.59 2.5 12 2.5Z",
            "M12 6.5V9.5",
        )
    }

    /** Two fast-forward chevrons. */
    val faster: ImageVector by lazy {
        // Built the same way as mouse, so it draws at the same size and stroke weight.
        glyph(
            "Faster",
            "M3.5 7.2V16.8C3.5 17.6 4.4 18.1 5.1 17.6L11.5 12.8C12.1 12.4 12.1 11.6 11.5 11.2L5.1 6.4C4.4 5.9 3.5 6.4 3.5 7.2Z",
            "M12.5 7.2V16.8C12.5 17.6 13.4 18.1 14.1 17.6L20.5 12.8C21.1 12.4 21.1 11.6 20.5 11.2L14.1 6.4C13.4 5.9 12.5 6.4 12.5 7.2Z",
        )
    }

    /** Stroked 24dp glyph built from path data on a 24-unit viewport. */
    private fun glyph(name: String, vararg paths: String): ImageVector =
        ImageVector.Builder(name, 24.dp, 24.dp, 24f, 24f, autoMirror = true).apply {
            // Paths are added in argument order, so later paths draw over earlier ones; with no
            // strings the vector is empty.
            for (d in paths) {
                // No fill brush is passed, so only the round-capped black stroke shows, and
                // autoMirror flips the glyph in right-to-left layouts.
                addPath(
                    pathData = PathParser().parsePathString(d).toNodes(),
                    pathFillType = PathFillType.NonZero,
                    stroke = SolidColor(Color.Black),
                    strokeLineWidth = 1.5f,
                    strokeLineCap = StrokeCap.Round,
                    strokeLineJoin = StrokeJoin.Round,
                )
            }
        }.build()
}
