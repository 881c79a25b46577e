package com.telronix.desktop.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.telronix.desktop.DesktopLayout

/**
 * The effective window layout, and an override of it. [layout] tracks the live window;
 * [effective] resolves to [override] while one is set, else to [layout].
 */
internal object BigScreen {
	/**
	 * Starts as Desktop until the live window sets it; both fields are Compose state, so readers
	 * of effective and on recompose when either changes.
	 */
	var layout: DesktopLayout by mutableStateOf(DesktopLayout.Desktop)
	/** Non-null while an override is set; read by [effective]. */
	var override: DesktopLayout? by mutableStateOf(null)

	/** The layout anything should honor: the [override] if one is set, else the real [layout]. */
	val effective: DesktopLayout get() = override ?: layout

	/** Whole-window TV presentation. */
	val on: Boolean get() = effective == DesktopLayout.Tv
}
