/*
 * Wraps the scope's exitApplication in a callback that quits the application.
 */
package com.telronix.desktop.player

import androidx.compose.ui.window.ApplicationScope

internal fun exitApplicationFirst(scope: ApplicationScope): () -> Unit =
    scope::exitApplication
