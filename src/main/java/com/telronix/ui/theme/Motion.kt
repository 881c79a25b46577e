package com.telronix.ui.theme

import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.Easing
import androidx.compose.animation.core.TweenSpec
import androidx.compose.animation.core.tween
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import java.awt.Toolkit

/**
 * Shared animation timing. [reduced] is the app-wide "less motion" flag, written from the
 * settings flow (ReducedMotionCollector); screens then jump or fade instead of sliding.
 */
object Motion {
    /** Snapshot state, so animations already on screen recompose when it flips. */
    var reduced: Boolean by mutableStateOf(false)

    val reducedMotion: Boolean get() = reduced

    /** Material's standard curve: quick start, gentle landing. */
    val standard: Easing = CubicBezierEasing(0.2f, 0f, 0f, 1f)

    fun <T> standard(durationMillis: Int): TweenSpec<T> = tween(durationMillis, easing = standard)
}

/**
 * The desktop's own "animations off" preference. GNOME and other XSETTINGS desktops publish it
 * as `Gtk/EnableAnimations`, which AWT exposes with a `gnome.` prefix; elsewhere (or headless)
 * nothing is known and motion stays on.
 */
@Composable
fun rememberReducedMotion(): Boolean = remember {
    runCatching { Toolkit.getDefaultToolkit().getDesktopProperty("gnome.Gtk/EnableAnimations") }
        .getOrNull().let { it == 0 || it == false }
}
