package com.telronix.desktop.ui

/** Pixels scrolled per unit of wheel delta. */
private const val WHEEL_STEP_PX = 64f

/** Converts a raw wheel delta to pixels; [density] does not affect the result. */
internal fun wheelPixels(delta: Float, density: Float): Float = delta * WHEEL_STEP_PX
