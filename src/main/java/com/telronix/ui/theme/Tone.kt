package com.telronix.ui.theme

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.unit.dp
import com.telronix.data.Accent

/**
 * One full set of app colours. [Palette.of] builds it from the appearance settings, so every
 * screen reads the same readable text and state colours whatever theme is chosen.
 */
data class Palette(
    val dark: Boolean,
    val background: Color,
    val surface: Color,
    val surfaceHigh: Color,
    val text: Color,
    val textSecondary: Color,
    val muted: Color,
    val textTertiary: Color,
    val outline: Color,
    val accent: Color,
    val onAccent: Color,
    val caution: Color,
    val danger: Color,
) {
    companion object {
        /**
         * [pureBlack] only applies to the dark scheme (OLED screens); [highContrast] pushes text
         * and outlines to the extremes so muted words stay legible.
         */
        fun of(dark: Boolean, accent: Color, pureBlack: Boolean = false, highContrast: Boolean = false): Palette {
            // Text on the accent flips to black on light accents (yellow, mint) so it stays readable.
            val onAccent = if (accent.luminance() > 0.45f) Color(0xFF101114) else Color.White
            return if (dark) Palette(
                dark = true,
                background = if (pureBlack) Color.Black else Color(0xFF121316),
                surface = if (pureBlack) Color(0xFF0D0D0F) else Color(0xFF1B1D21),
                surfaceHigh = if (pureBlack) Color(0xFF1A1B1E) else Color(0xFF262930),
                text = if (highContrast) Color.White else Color(0xFFECEDF0),
                textSecondary = if (highContrast) Color(0xFFE0E2E6) else Color(0xFFBCC0C7),
                muted = if (highContrast) Color(0xFFD0D3D9) else Color(0xFF9DA2AB),
                textTertiary = if (highContrast) Color(0xFFB8BCC4) else Color(0xFF767B84),
                outline = if (highContrast) Color(0xFF8A8F98) else Color(0xFF34373E),
                accent = accent,
                onAccent = onAccent,
                caution = Color(0xFFF2B441),
                danger = Color(0xFFFF6B6B),
            ) else Palette(
                dark = false,
                background = Color(0xFFF6F6F8),
                surface = Color.White,
                surfaceHigh = Color(0xFFEBECEF),
                text = if (highContrast) Color.Black else Color(0xFF16171A),
                textSecondary = if (highContrast) Color(0xFF1F2024) else Color(0xFF3F434A),
                muted = if (highContrast) Color(0xFF2E3136) else Color(0xFF5B6068),
                textTertiary = if (highContrast) Color(0xFF3F434A) else Color(0xFF80858D),
                outline = if (highContrast) Color(0xFF5B6068) else Color(0xFFD4D6DB),
                accent = accent,
                onAccent = onAccent,
                caution = Color(0xFFA35F00),
                danger = Color(0xFFC62828),
            )
        }
    }
}

/**
 * The app's colours and a few shared measures. Values come from a snapshot state that
 * [TelronixTheme] sets, so they can be read anywhere (composables, draw lambdas, plain helpers)
 * and still redraw when the theme changes.
 */
object Tone {
    /** Set by [TelronixTheme]; dark with the default accent until the settings are read. */
    var palette: Palette by mutableStateOf(Palette.of(dark = true, accent = Color(Accent.default.argb)))
        internal set

    val background: Color get() = palette.background
    val surface: Color get() = palette.surface
    val surfaceHigh: Color get() = palette.surfaceHigh
    val text: Color get() = palette.text
    val textSecondary: Color get() = palette.textSecondary
    val muted: Color get() = palette.muted
    val textTertiary: Color get() = palette.textTertiary
    val outline: Color get() = palette.outline
    val accent: Color get() = palette.accent
    val onAccent: Color get() = palette.onAccent
    val caution: Color get() = palette.caution
    val danger: Color get() = palette.danger

    /** Focused TV items light up in the text colour, with the page colour written on them. */
    val focusFill: Color get() = palette.text
    val onFocusFill: Color get() = palette.background

    // Capitalised spellings used by some screens; the same colours. Their getters would share
    // the JVM names of the lower-case ones, hence the renames.
    @get:JvmName("backgroundColor") val Background: Color get() = background
    @get:JvmName("mutedColor") val Muted: Color get() = muted
    @get:JvmName("cautionColor") val Caution: Color get() = caution
    @get:JvmName("dangerColor") val Danger: Color get() = danger

    /** Spacing step between a button's icon and its words, in dp. */
    const val gap: Int = 8
    val buttonShape: Shape = RoundedCornerShape(12.dp)
    val buttonPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp)
}

/**
 * Colours of surfaces that float over the page (sheets, menus, dialogs) and of the scrim
 * behind them. Floating surfaces sit a step above the page so their edge shows.
 */
object FloatingTone {
    val sheet: Color get() = Tone.surface
    val menu: Color get() = Tone.surfaceHigh
    val dialog: Color get() = if (Tone.palette.dark) Tone.surfaceHigh else Tone.surface
    val scrim: Color get() = Color.Black.copy(alpha = if (Tone.palette.dark) 0.6f else 0.35f)
}

/** Shapes of floating surfaces. */
object Floating {
    val dialogShape: Shape = RoundedCornerShape(Corner.large)
}

/** The hairline around a floating surface, so it parts from a page of a similar colour. */
fun floatingBorder(): BorderStroke =
    BorderStroke(1.dp, Tone.outline.copy(alpha = if (Tone.palette.dark) 0.7f else 1f))

/** Paints a floating panel: clipped to [shape], filled with [tone], edged by [floatingBorder]. */
fun Modifier.floatingSurface(tone: Color = FloatingTone.sheet, shape: Shape = Floating.dialogShape): Modifier =
    clip(shape).background(tone, shape).border(floatingBorder(), shape)

/** True under [TelronixTheme] while the dark scheme is shown. */
val LocalDarkTheme = staticCompositionLocalOf { true }

/** True inside a floating surface, where menus and fields use the floating colours. */
val localOnFloating = compositionLocalOf { false }
