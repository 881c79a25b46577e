package com.telronix.desktop

import com.telronix.data.NetworkStatus
import com.telronix.data.OfflineDownloads

import kotlinx.coroutines.flow.FlowCollector

/**
 * When connectivity is online, re-queues every download that is waiting in the offline stage.
 */
internal class NetworkOnlineRequeuer(private val runner: DesktopDownloadRunner) : FlowCollector<NetworkStatus> {
    override suspend fun emit(status: NetworkStatus) {
        // Any status other than Online is ignored, so going offline re-queues nothing.
        if (status != NetworkStatus.Online) return
        // Only downloads in the Offline stage are re-queued.
        OfflineDownloads.ordered.filter { it.stage == OfflineDownloads.Stage.Offline }.forEach { runner.requeue(it.fileId) }
    }
}
