/*
 * Hands a window key event to the route and returns its Boolean unchanged.
 */
package com.telronix.desktop.player

import androidx.compose.ui.input.key.KeyEvent

internal fun handleWindowKey(route: PlayerKeyRoute, event: KeyEvent): Boolean = route.onWindowKey(event)
