package com.telronix.desktop.ui

import com.telronix.desktop.DesktopDownloadRunner
import com.telronix.i18n.Messages

import kotlinx.coroutines.flow.FlowCollector

/** Per-finished-download collector: on each finish, toast the finished message for its title. */
class DownloadToastCollector(private val toast: (String) -> Unit, private val s: Messages) :
    FlowCollector<DesktopDownloadRunner.Finished> {
    /**
     * Each finished download gets its own toast, so several finishes show several toasts.
     */
    override suspend fun emit(value: DesktopDownloadRunner.Finished) {
        toast(s.downloadsFinished(value.title))
    }
}
