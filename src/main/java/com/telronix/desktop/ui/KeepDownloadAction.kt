package com.telronix.desktop.ui

import java.io.File

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Keep: run the shared keep helper in the given scope. */
class KeepDownloadAction(private val scope: CoroutineScope, private val state: ShellState, private val file: File) : () -> Unit {
    override fun invoke() {
        // invoke returns at once; the keep runs later in scope, unreported here.
        scope.launch { keepDownload(state, file) }
    }
}
