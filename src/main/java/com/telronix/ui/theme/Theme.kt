package com.telronix.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.compositeOver
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.em
import com.telronix.data.Accent
import com.telronix.data.AppTypeface
import com.telronix.data.SettingsStore
import com.telronix.data.ThemeChoice
import com.telronix.data.UiScale

/**
 * The app's theme as the appearance settings choose it. [systemDark] is the desktop's own
 * light/dark preference, which the System choice follows.
 */
@Composable
fun TelronixTheme(settings: SettingsStore, systemDark: Boolean, content: @Composable () -> Unit) {
    val choice by settings.themeChoice.collectAsState()
    val pureBlack by settings.pureBlack.collectAsState()
    val accent by settings.accent.collectAsState()
    val custom by settings.customAccent.collectAsState()
    val typeface by settings.typeface.collectAsState()
    val highContrast by settings.highContrast.collectAsState()
    val palette = remember(choice, systemDark, pureBlack, accent, custom, highContrast) {
        appearancePalette(choice, systemDark, pureBlack, accent, custom, highContrast)
    }
    TelronixTheme(palette, typeface, content)
}

/**
 * The colours the appearance settings ask for: System follows [systemDark], a custom accent
 * wins over the preset while set, and pure black applies only where the theme offers it.
 */
internal fun appearancePalette(
    choice: ThemeChoice,
    systemDark: Boolean,
    pureBlack: Boolean,
    accent: Accent,
    customArgb: Int?,
    highContrast: Boolean,
): Palette {
    val dark = when (choice) {
        ThemeChoice.System -> systemDark
        ThemeChoice.Light -> false
        ThemeChoice.Dark -> true
    }
    val color = customArgb?.let { Color(it) } ?: Color(accent.argb)
    return Palette.of(dark, color, pureBlack && choice.offersPureBlack, highContrast)
}

/** The saved interface size, as state. */
@Composable
fun rememberUiScale(settings: SettingsStore): State<UiScale> = settings.uiScale.collectAsState()

/**
 * The app's theme in [palette]: publishes it as [Tone] and hands the same colours to
 * Material's components, so both agree.
 */
@Composable
internal fun TelronixTheme(palette: Palette, typeface: AppTypeface, content: @Composable () -> Unit) {
    // Written before the content composes, so the children read the new colours in this pass.
    if (Tone.palette != palette) Tone.palette = palette
    val scheme = remember(palette) { colorSchemeOf(palette) }
    val typography = remember(typeface) { typographyIn(typeface) }
    CompositionLocalProvider(LocalDarkTheme provides palette.dark) {
        MaterialTheme(colorScheme = scheme, typography = typography, content = content)
    }
}

private fun colorSchemeOf(p: Palette) = with(p) {
    // Tinted containers (selected chips, segments) are the accent laid thinly over the surface.
    // On dark, toasts (Material's inverse colours) sit on the raised surface in the theme's own
    // text colour rather than Material's pale lilac; the light scheme's dark toasts read well.
    val container = accent.copy(alpha = 0.24f).compositeOver(surface)
    if (dark) darkColorScheme(
        primary = accent, onPrimary = onAccent, secondary = accent, onSecondary = onAccent,
        secondaryContainer = container, onSecondaryContainer = text,
        background = background, onBackground = text, surface = surface, onSurface = text,
        surfaceVariant = surfaceHigh, onSurfaceVariant = muted,
        surfaceContainer = surface, surfaceContainerHigh = surfaceHigh, surfaceContainerHighest = surfaceHigh,
        outline = outline, outlineVariant = outline, error = danger,
        inverseSurface = surfaceHigh, inverseOnSurface = text, inversePrimary = accent,
    ) else lightColorScheme(
        primary = accent, onPrimary = onAccent, secondary = accent, onSecondary = onAccent,
        secondaryContainer = container, onSecondaryContainer = text,
        background = background, onBackground = text, surface = surface, onSurface = text,
        surfaceVariant = surfaceHigh, onSurfaceVariant = muted,
        surfaceContainer = surface, surfaceContainerHigh = surfaceHigh, surfaceContainerHighest = surfaceHigh,
        outline = outline, outlineVariant = outline, error = danger,
    )
}

/**
 * Material's type scale in the chosen typeface. No font files ship with the app, so the choices
 * map to the platform's families; "easy to read" opens up the letter spacing instead.
 */
private fun typographyIn(typeface: AppTypeface): Typography {
    val base = Typography()
    val family = when (typeface) {
        AppTypeface.Default -> FontFamily.Default
        AppTypeface.System, AppTypeface.Readable -> FontFamily.SansSerif
        AppTypeface.Mono -> FontFamily.Monospace
    }
    val spread = if (typeface == AppTypeface.Readable) 0.03.em else null
    fun TextStyle.f() = copy(fontFamily = family, letterSpacing = spread ?: letterSpacing)
    return with(base) {
        Typography(
            displayLarge.f(), displayMedium.f(), displaySmall.f(),
            headlineLarge.f(), headlineMedium.f(), headlineSmall.f(),
            titleLarge.f(), titleMedium.f(), titleSmall.f(),
            bodyLarge.f(), bodyMedium.f(), bodySmall.f(),
            labelLarge.f(), labelMedium.f(), labelSmall.f(),
        )
    }
}
