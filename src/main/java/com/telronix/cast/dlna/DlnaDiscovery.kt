package com.telronix.cast.dlna

import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.SocketTimeoutException
import java.net.URL

/** A DLNA media renderer found on the network, with its description. */
data class DlnaDevice(
    val udn: String,
    val name: String,
    val address: InetAddress,
    val description: Description,
) {
    /** A UPnP service: its full type and its absolute control URL. */
    data class Service(val type: String, val controlUrl: String)

    /** The parts of the device description used here; [services] are keyed by short name ("AVTransport"). */
    data class Description(
        val manufacturer: String?,
        val modelName: String?,
        val services: Map<String, Service>,
    )
}

/**
 * Finds DLNA media renderers by SSDP: M-SEARCH sent to the multicast group (or to the
 * `telronix.ssdp` setting, `host:port`), each answer's description fetched once. Searches
 * repeat while running; a renderer missing from two rounds in a row is reported gone.
 */
class DlnaDiscovery(private val listener: Listener) {
    interface Listener {
        fun onFound(device: DlnaDevice)
        fun onGone(udn: String)

        /** The first search round is over, having found [found] renderers. */
        fun onFinished(found: Int)
    }

    private var socket: DatagramSocket? = null
    private var thread: Thread? = null

    @Synchronized
    fun start() {
        // Each search owns its socket, so a search still winding down after stop doesn't block a new one.
        // A start while searching begins afresh: the finder has just cleared its list and needs every
        // renderer announced again.
        stop()
        val s = DatagramSocket(0).apply { soTimeout = 250 }
        socket = s
        thread = Thread({ search(s) }, "dlna-discovery").apply { isDaemon = true; start() }
    }

    @Synchronized
    fun stop() {
        socket?.close()
        socket = null
        thread?.interrupt()
        thread = null
    }

    private fun search(socket: DatagramSocket) {
        val target = target()
        val known = HashMap<String, DlnaDevice>()
        val missed = HashMap<String, Int>()
        var round = 0
        val buffer = ByteArray(4096)
        while (!socket.isClosed) {
            val heard = HashSet<String>()
            val query = M_SEARCH.format(target.hostString, target.port).toByteArray()
            val end = System.currentTimeMillis() + ROUND_MS
            var sends = 0
            while (System.currentTimeMillis() < end && !socket.isClosed) {
                // Two probes a second apart, as UDP may drop one.
                if (sends < 2 && System.currentTimeMillis() >= end - ROUND_MS + sends * 1_000L) {
                    runCatching { socket.send(DatagramPacket(query, query.size, target)) }
                    sends++
                }
                val packet = DatagramPacket(buffer, buffer.size)
                try {
                    socket.receive(packet)
                } catch (_: SocketTimeoutException) {
                    continue
                } catch (_: IOException) {
                    return
                }
                val headers = headers(String(packet.data, 0, packet.length, Charsets.UTF_8)) ?: continue
                val udn = headers["usn"]?.substringBefore("::") ?: continue
                val location = headers["location"] ?: continue
                heard += udn
                if (udn !in known) {
                    val device = runCatching { describe(location, udn) }.getOrNull() ?: continue
                    known[udn] = device
                    listener.onFound(device)
                }
            }
            if (socket.isClosed) return
            if (round++ == 0) listener.onFinished(known.size)
            for (udn in known.keys.toList()) {
                if (udn in heard) missed.remove(udn) else if (missed.merge(udn, 1, Int::plus)!! >= 2) {
                    known.remove(udn)
                    missed.remove(udn)
                    listener.onGone(udn)
                }
            }
            try {
                Thread.sleep(PAUSE_MS)
            } catch (_: InterruptedException) {
                return
            }
        }
    }

    companion object {
        private const val ROUND_MS = 3_000L
        private const val PAUSE_MS = 10_000L
        private const val RENDERER = "urn:schemas-upnp-org:device:MediaRenderer:1"
        private val M_SEARCH = "M-SEARCH * HTTP/1.1\r\nHOST: %s:%d\r\nMAN: \"ssdp:discover\"\r\nMX: 2\r\nST: $RENDERER\r\n\r\n"

        private fun target(): InetSocketAddress {
            val setting = System.getProperty("telronix.ssdp") ?: "239.255.255.250:1900"
            return InetSocketAddress(setting.substringBeforeLast(':'), setting.substringAfterLast(':').toInt())
        }

        /** The headers of an SSDP answer (`HTTP/1.1 200 OK`), names lowercased; null for anything else. */
        internal fun headers(text: String): Map<String, String>? {
            val lines = text.split("\r\n", "\n")
            if (!lines.first().startsWith("HTTP/1.1 200")) return null
            return lines.drop(1).filter { ':' in it }
                .associate { it.substringBefore(':').trim().lowercase() to it.substringAfter(':').trim() }
        }

        /** Fetches and reads the device description at [location]. */
        internal fun describe(location: String, udn: String): DlnaDevice? {
            val url = URL(location)
            val bytes = (url.openConnection().apply { connectTimeout = 3_000; readTimeout = 3_000 }).getInputStream().use { it.readBytes() }
            val root = Xml.parse(bytes)
            val base = Xml.text(root, "URLBase")?.takeIf { it.isNotBlank() }?.let(::URL) ?: url
            val device = root.getElementsByTagNameNS("*", "device").let { list ->
                (0 until list.length).map { list.item(it) as org.w3c.dom.Element }
                    .firstOrNull { Xml.children(it).any { c -> c.localName == "deviceType" && "MediaRenderer" in c.textContent } }
            } ?: return null
            fun own(name: String) = Xml.children(device).firstOrNull { it.localName == name }?.textContent?.trim()
            val services = Xml.first(device, "serviceList")?.let(Xml::children).orEmpty().mapNotNull { s ->
                val type = Xml.text(s, "serviceType") ?: return@mapNotNull null
                val control = Xml.text(s, "controlURL") ?: return@mapNotNull null
                type.split(':').getOrNull(3)?.let { it to DlnaDevice.Service(type, URL(base, control).toString()) }
            }.toMap()
            return DlnaDevice(
                udn = own("UDN") ?: udn,
                name = own("friendlyName") ?: url.host,
                address = InetAddress.getByName(url.host),
                description = DlnaDevice.Description(own("manufacturer"), own("modelName"), services),
            )
        }
    }
}
