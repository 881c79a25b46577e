package com.telronix.desktop

import com.telronix.data.Connectivity

/** Collect connectivity status without end, re-queueing offline downloads whenever it reports online. */
internal suspend fun watchNetworkStatus(net: Connectivity, runner: DesktopDownloadRunner) {
    // Each status emission reaches the requeuer in the flow's order.
    net.status.collect(NetworkOnlineRequeuer(runner))
}
