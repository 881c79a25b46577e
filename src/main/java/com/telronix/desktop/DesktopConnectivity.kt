package com.telronix.desktop

import com.telronix.data.Connectivity
import com.telronix.data.NetworkStatus
import com.telronix.platform.Background
import com.telronix.platform.Logger
import java.net.InetAddress
import java.net.NetworkInterface
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * The desktop's [Connectivity].
 *
 * Reports [NetworkStatus.Online] when at least one interface is up, is not the loopback, and carries an
 * address that is neither loopback nor link-local; otherwise [NetworkStatus.Offline]. The interfaces are
 * polled rather than asked on demand.
 */
object DesktopConnectivity : Connectivity {

    /**
     * Unknown until the first poll finishes.
     */
    private val _status = MutableStateFlow(NetworkStatus.Unknown)
    override val status: StateFlow<NetworkStatus> = _status.asStateFlow()

    /** Always `false`: the desktop does not report metered connections. */
    val metered: StateFlow<Boolean> = MutableStateFlow(false).asStateFlow()

    private var watcher: Job? = null

    private const val TAG = "DesktopConnectivity"

    /**
     * Begins polling the network interfaces every [POLL_MS] and publishing the result to [status].
     * Idempotent: a second call does nothing while the first watcher exists.
     */
    @Synchronized
    fun start() {
        // With @Synchronized, the check and the launch act as one step, so racing callers start
        // only one watcher.
        if (watcher != null) return
        watcher = Background.scope.launch {
            while (isActive) {
                // StateFlow ignores a value equal to the current one, so collectors see only
                // changes, not every poll. A failed poll publishes Unknown and the next poll still
                // runs.
                _status.value = runCatching { statusOf(interfaces()) }
                    .getOrElse {
                        Logger.w(TAG, "could not list the network interfaces: ${it.message}")
                        // Without the list of interfaces, nothing can be said about the network.
                        NetworkStatus.Unknown
                    }
                // The delay comes after publishing, so the first result is ready as soon as the
                // watcher starts. Cancelling the job ends the loop here.
                delay(POLL_MS)
            }
        }
    }

    /** Interval between two polls of the interfaces. */
    private const val POLL_MS = 3_000L

    /** Whether these interfaces give the machine any networking at all. */
    internal fun statusOf(interfaces: List<Interface>): NetworkStatus =
        if (interfaces.any { it.up && !it.loopback && it.addresses.any { address ->
            // A link-local address alone routes nothing.
            !address.isLoopbackAddress && !address.isLinkLocalAddress
        } }) NetworkStatus.Online else NetworkStatus.Offline

    /**
     * The machine's interfaces, boiled down to the few things that matter. A flag the platform refuses
     * to report is read as `false`.
     */
    private fun interfaces(): List<Interface> =
        NetworkInterface.getNetworkInterfaces()?.toList().orEmpty().map {
            // Only the flags are guarded. If listing the addresses fails, the whole poll reports
            // Unknown.
            Interface(
                up = runCatching { it.isUp }.getOrDefault(false),
                loopback = runCatching { it.isLoopback }.getOrDefault(false),
                addresses = it.inetAddresses.toList(),
            )
        }

    data class Interface(val up: Boolean, val loopback: Boolean, val addresses: List<InetAddress>)
}
