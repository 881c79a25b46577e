package com.telronix.desktop.ui

import androidx.compose.runtime.MutableState

import com.telronix.ui.browse.MediaListViewModel

/** Forward the search query to the model. */
suspend fun typeQuery(model: MediaListViewModel, query: MutableState<String>) {
    // The query text is read once here, so later edits need another call.
    model.type(readQuery(query))
}
