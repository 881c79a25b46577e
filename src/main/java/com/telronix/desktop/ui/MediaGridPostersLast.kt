package com.telronix.desktop.ui

import androidx.compose.runtime.MutableState

/** Set the posters-last flag to whether any poster ids remain. */
suspend fun updatePostersLast(posterIds: HashSet<String>, postersLast: MutableState<Boolean>) {
    // True while any id remains; an empty set turns the flag off.
    writePostersLast(postersLast, posterIds.isNotEmpty())
}
