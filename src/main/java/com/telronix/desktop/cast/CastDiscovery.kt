package com.telronix.desktop.cast

import com.telronix.platform.JobFailures
import com.telronix.platform.Logger
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.Inet4Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.MulticastSocket
import java.net.NetworkInterface
import java.net.SocketAddress
import java.net.SocketTimeoutException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive

/**
 * Discovers Google Cast receivers ([CastDevice]) by watching the LAN for
 * `_googlecast._tcp.local` mDNS announcements.
 *
 * Discovery runs over plain JDK UDP multicast. Results are published to
 * [devices] whenever they change; receivers not heard from in a while expire.
 */
class CastDiscovery {
    private val _devices = MutableStateFlow<List<CastDevice>>(emptyList())
    val devices: StateFlow<List<CastDevice>> = _devices.asStateFlow()

    /** deviceId → (device, lastSeenEpochMillis), for expiring receivers that vanish. */
    private val seen = mutableMapOf<String, Pair<CastDevice, Long>>()

    /**
     * SupervisorJob keeps the scope usable if one discovery job fails, so start can launch
     * another.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO + JobFailures.handler(TAG))
    private var job: Job? = null

    /** Start probing + listening. Idempotent. */
    @Synchronized
    fun start() {
        if (job?.isActive == true) return
        // Started once assigned: the listeners check job, and may run before launch returns.
        job = scope.launch(start = CoroutineStart.LAZY) {
            val sockets = openSockets()
            try {
                sockets.forEach { sock -> launch { listen(sock) } }
                var ticks = 0
                while (isActive) {
                    // Send one query out of every open socket.
                    val query = MdnsPacket.query(SERVICE)
                    val target = TARGET
                    for (sock in sockets) {
                        runCatching { sock.send(DatagramPacket(query, query.size, target)) }
                    }
                    prune()
                    // Ticks 0–2 wait 1 s and later ones 4 s, so queries go out at 0, 1, 2 and 3 s,
                    // then every 4 s.
                    delay(if (ticks++ < 3) 1_000L else 4_000L)   // burst probing, then idle re-probe
                }
            } finally {
                // Closing the sockets also makes any blocked receive throw, which ends the
                // listener loops.
                sockets.forEach { runCatching { it.close() } }
            }
        }
        job?.start()
    }

    @Synchronized
    fun stop() {
        job?.cancel()
        job = null
    }

    /**
     * The sockets to probe + listen on: a `MulticastSocket` bound to the mDNS
     * port, kept only if it joined the group on at least one interface, plus an
     * ordinary OS-ephemeral `DatagramSocket`. If the multicast socket cannot be
     * set up, only the ephemeral socket is used.
     */
    private fun openSockets(): List<DatagramSocket> {
        val out = mutableListOf<DatagramSocket>()
        runCatching {
            // The socket is created unbound so that reuseAddress is set before bind; port 5353 may
            // already be held by another mDNS responder on the host.
            val multi = MulticastSocket(null as SocketAddress?).apply {
                try {
                    reuseAddress = true
                    bind(InetSocketAddress(PORT))
                    soTimeout = 1_000
                    timeToLive = 255
                } catch (e: Exception) {
                    close()
                    throw e
                }
            }
            val ok = interfaces().count { nic ->
                runCatching { multi.joinGroup(InetSocketAddress(GROUP, PORT), nic) }.isSuccess
            }
            // A socket that joined no group would receive no multicast traffic, so it is closed
            // rather than listened on.
            if (ok > 0) out += multi else multi.close()
        }.onFailure { Logger.i(TAG, "mDNS port not shared: ${it.message}") }
        // Ephemeral socket, also used for probing and listening.
        runCatching { out += DatagramSocket(0).apply { soTimeout = 1_000 } }
        return out
    }

    /** Every interface that can carry the LAN multicast bus. */
    private fun interfaces(): List<NetworkInterface> =
        runCatching {
            NetworkInterface.getNetworkInterfaces().toList().filter { ni ->
                runCatching {
                    ni.isUp && !ni.isLoopback && ni.supportsMulticast() &&
                        ni.inetAddresses.toList().any { it is Inet4Address }
                }.getOrDefault(false)
            }
        }.getOrDefault(emptyList())

    /** Blocking receive loop on one socket; ends when the scope cancels or it closes. */
    private suspend fun listen(socket: DatagramSocket) {
        val buf = ByteArray(9_000)
        // receive blocks without seeing cancellation, so the one-second soTimeout makes this loop
        // recheck these conditions at least once a second.
        while (scope.isActive && job?.isActive == true && !socket.isClosed) {
            val pkt = DatagramPacket(buf, buf.size)
            try {
                socket.receive(pkt)
            } catch (_: SocketTimeoutException) {
                continue
            } catch (_: Exception) {
                break
            }
            // The buffer is reused for every receive, so only the received bytes are copied out
            // before parsing; malformed packets are skipped.
            val packet = runCatching { MdnsPacket.parse(pkt.data.copyOf(pkt.length)) }.getOrNull() ?: continue
            MdnsPacket.devices(packet, pkt.address).forEach { note(it) }
        }
    }

    /**
     * Listeners on different sockets call this concurrently; the lock guards seen.
     */
    @Synchronized
    private fun note(device: CastDevice) {
        if (device.audioOnly) return
        seen[device.id] = device to System.currentTimeMillis()
        publish()
    }

    @Synchronized
    private fun prune() {
        val now = System.currentTimeMillis()
        // Removing from the values view drops the map entries too; an entry last seen 61 s ago is
        // dropped.
        if (seen.values.removeAll { now - it.second > STALE_MS }) publish()
    }

    private fun publish() {
        _devices.value = seen.values.map { it.first }.sortedBy { it.name.lowercase() }
    }

    companion object {
        private const val TAG = "CastDiscovery"

        /** Cast service type queried over mDNS. */
        const val SERVICE = "_googlecast._tcp.local"

        private val GROUP: InetAddress = InetAddress.getByName("224.0.0.251")
        private const val PORT = 5353

        /** `telronix.mdns` (`host:port`) sends the queries to one responder instead, e.g. a stand-in. */
        private val TARGET: InetSocketAddress
            get() = System.getProperty("telronix.mdns")
                ?.let { InetSocketAddress(it.substringBeforeLast(':'), it.substringAfterLast(':').toInt()) }
                ?: InetSocketAddress(GROUP, PORT)

        /** Drop a receiver that hasn't been heard from in this long. */
        private const val STALE_MS = 60_000L
    }
}
