// Stand-in for a DLNA media renderer on the network (a TV or speaker with UPnP AV): it answers
// SSDP searches on a loopback UDP port, serves its device description, and answers SOAP for
// AVTransport, RenderingControl and ConnectionManager. It fetches the URL it is handed and
// keeps a play clock for the position it reports; it decodes nothing.
package com.telronix.stubs.cast

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URL
import java.util.UUID
import javax.xml.parsers.DocumentBuilderFactory

class DlnaRendererStandIn(
    val name: String = "Stand-in Renderer",
    ssdpPort: Int = 0,
    /** The mime types it plays; anything else is refused with UPnP error 714. */
    private val plays: List<String> = listOf("video/mp4", "video/x-matroska", "video/webm"),
) : AutoCloseable {
    private val loopback = InetAddress.getLoopbackAddress()
    val udn = "uuid:" + UUID.randomUUID()
    private val ssdp = DatagramSocket(InetSocketAddress(loopback, ssdpPort))
    private val http = HttpServer.create(InetSocketAddress(loopback, 0), 8)

    /** `host:port` to give the app as `-Dtelronix.ssdp=`. */
    val ssdpAddress get() = "${loopback.hostAddress}:${ssdp.localPort}"

    /** Where its device description is, as its SSDP answers say. */
    val location get() = "http://${loopback.hostAddress}:${http.address.port}/description.xml"

    @Volatile var uri: String? = null; private set
    @Volatile var state = "NO_MEDIA_PRESENT"; private set
    @Volatile var volume = 30; private set
    @Volatile var muted = false; private set
    @Volatile private var status = "OK"
    @Volatile private var durationMs = 0L
    @Volatile private var positionMs = 0L
    @Volatile private var playingSince = 0L

    /** Bytes fetched from the handed URL so far. */
    @Volatile var fetched = 0L; private set

    init {
        http.createContext("/description.xml") { ex -> ex.reply(200, "text/xml", description()) }
        http.createContext("/control/") { ex ->
            val service = ex.requestURI.path.substringAfterLast('/')
            val action = ex.requestHeaders.getFirst("SOAPACTION").orEmpty().trim('"').substringAfter('#')
            val args = readArgs(ex.requestBody.readBytes())
            try {
                val out = act(action, args)
                ex.reply(200, "text/xml", envelope(
                    "<u:${action}Response xmlns:u=\"urn:schemas-upnp-org:service:$service:1\">" +
                        out.entries.joinToString("") { (k, v) -> "<$k>${escape(v)}</$k>" } + "</u:${action}Response>"))
            } catch (f: Fault) {
                ex.reply(500, "text/xml", envelope(
                    "<s:Fault><faultcode>s:Client</faultcode><faultstring>UPnPError</faultstring><detail>" +
                        "<UPnPError xmlns=\"urn:schemas-upnp-org:control-1-0\"><errorCode>${f.code}</errorCode>" +
                        "<errorDescription>${f.message}</errorDescription></UPnPError></detail></s:Fault>"))
            }
        }
        http.start()
        Thread(::answerSearches, "stand-in-ssdp").apply { isDaemon = true }.start()
    }

    private class Fault(val code: Int, text: String) : Exception(text)

    private fun currentMs(): Long {
        val now = if (state == "PLAYING") positionMs + (System.currentTimeMillis() - playingSince) else positionMs
        if (durationMs in 1..now && state == "PLAYING") {
            // Reached the end: a renderer stops and rewinds.
            state = "STOPPED"; positionMs = 0
            return 0
        }
        return now
    }

    private fun act(action: String, args: Map<String, String>): Map<String, String> = when (action) {
        "SetAVTransportURI" -> {
            val url = args["CurrentURI"] ?: throw Fault(402, "Invalid Args")
            val meta = args["CurrentURIMetaData"].orEmpty()
            val mime = Regex("protocolInfo=\"[^:]*:[^:]*:([^:\"]+)").find(meta.replace("&quot;", "\""))?.groupValues?.get(1)
            if (mime != null && mime !in plays) throw Fault(714, "Illegal MIME-type")
            if (!reachable(url)) throw Fault(716, "Resource not found")
            durationMs = Regex("duration=\"(\\d+):(\\d+):(\\d+)").find(meta.replace("&quot;", "\""))
                ?.destructured?.let { (h, m, s) -> (h.toLong() * 3600 + m.toLong() * 60 + s.toLong()) * 1000 } ?: 0
            uri = url; state = "STOPPED"; positionMs = 0; status = "OK"; fetched = 0
            emptyMap()
        }
        "Play" -> {
            val url = uri ?: throw Fault(701, "Transition not available")
            if (state != "PLAYING") { positionMs = currentMs(); playingSince = System.currentTimeMillis(); state = "PLAYING" }
            if (fetched == 0L) Thread({ drain(url) }, "stand-in-fetch").apply { isDaemon = true }.start()
            emptyMap()
        }
        "Pause" -> { positionMs = currentMs(); state = "PAUSED_PLAYBACK"; emptyMap() }
        "Stop" -> { if (uri != null) { state = "STOPPED"; positionMs = 0 }; emptyMap() }
        "Seek" -> {
            // Only Target is read, always as H:MM:SS, and the Unit argument is ignored; an
            // AVTransport Seek also names its Unit (such as REL_TIME or TRACK_NR), and the
            // renderer checks it against the units it supports.
            val t = args["Target"].orEmpty().split(':').map { it.toDoubleOrNull() ?: throw Fault(711, "Illegal seek target") }
            positionMs = ((t[0] * 3600 + t[1] * 60 + t[2]) * 1000).toLong()
            playingSince = System.currentTimeMillis()
            emptyMap()
        }
        "GetTransportInfo" -> {
            currentMs()
            mapOf("CurrentTransportState" to state, "CurrentTransportStatus" to status, "CurrentSpeed" to "1")
        }
        "GetPositionInfo" -> mapOf("Track" to "1", "TrackDuration" to clock(durationMs), "RelTime" to clock(currentMs()), "TrackURI" to uri.orEmpty())
        "GetVolume" -> mapOf("CurrentVolume" to volume.toString())
        "SetVolume" -> { volume = args["DesiredVolume"]?.toIntOrNull() ?: throw Fault(402, "Invalid Args"); emptyMap() }
        "GetMute" -> mapOf("CurrentMute" to if (muted) "1" else "0")
        "SetMute" -> { muted = args["DesiredMute"] == "1" || args["DesiredMute"] == "true"; emptyMap() }
        "GetProtocolInfo" -> mapOf("Source" to "", "Sink" to plays.joinToString(",") { "http-get:*:$it:*" })
        else -> throw Fault(401, "Invalid Action")
    }

    /** A renderer checks the URL answers before it accepts it. */
    private fun reachable(url: String) = runCatching {
        val c = URL(url).openConnection() as HttpURLConnection
        c.connectTimeout = 3_000; c.readTimeout = 3_000
        c.setRequestProperty("Range", "bytes=0-1023")
        c.inputStream.use { it.read(ByteArray(1024)) } > 0 && c.responseCode in 200..206
    }.getOrDefault(false)

    /** Reads the stream through, as a player would while playing it. */
    private fun drain(url: String) {
        try {
            val c = URL(url).openConnection() as HttpURLConnection
            c.connectTimeout = 3_000; c.readTimeout = 30_000
            c.inputStream.use { input ->
                val buffer = ByteArray(64 * 1024)
                while (uri == url) { val n = input.read(buffer); if (n < 0) break; fetched += n }
            }
        } catch (_: IOException) {
            if (uri == url) status = "ERROR_OCCURRED"
        }
    }

    private fun answerSearches() {
        val buffer = ByteArray(2048)
        while (!ssdp.isClosed) {
            val packet = DatagramPacket(buffer, buffer.size)
            try { ssdp.receive(packet) } catch (_: IOException) { return }
            val text = String(packet.data, 0, packet.length)
            if (!text.startsWith("M-SEARCH")) continue
            val st = text.lines().firstOrNull { it.startsWith("ST:", true) }?.substringAfter(':')?.trim().orEmpty()
            if (st != "ssdp:all" && "MediaRenderer" !in st) continue
            // Every match gets one answer with the MediaRenderer type as ST, even for ssdp:all; a
            // UPnP device answers ssdp:all with separate responses for its root device, its UDN,
            // its device type and each service type, and echoes the searched type as ST.
            val answer = "HTTP/1.1 200 OK\r\nCACHE-CONTROL: max-age=1800\r\nEXT:\r\n" +
                "LOCATION: $location\r\n" +
                "SERVER: StandIn/1.0 UPnP/1.0\r\nST: urn:schemas-upnp-org:device:MediaRenderer:1\r\n" +
                "USN: $udn::urn:schemas-upnp-org:device:MediaRenderer:1\r\n\r\n"
            runCatching { ssdp.send(DatagramPacket(answer.toByteArray(), answer.length, packet.socketAddress)) }
        }
    }

    /**
     * The service list names SCPD and event URLs that have no handler here, so those requests get
     * 404; a UPnP device serves each service description and accepts GENA subscriptions at its
     * event URLs.
     */
    private fun description() = """<?xml version="1.0"?>
        |<root xmlns="urn:schemas-upnp-org:device-1-0"><specVersion><major>1</major><minor>0</minor></specVersion>
        |<device><deviceType>urn:schemas-upnp-org:device:MediaRenderer:1</deviceType>
        |<friendlyName>${escape(name)}</friendlyName><manufacturer>Stand-in</manufacturer><modelName>Renderer</modelName>
        |<UDN>$udn</UDN><serviceList>${listOf("AVTransport", "RenderingControl", "ConnectionManager").joinToString("") {
            "<service><serviceType>urn:schemas-upnp-org:service:$it:1</serviceType><serviceId>urn:upnp-org:serviceId:$it</serviceId>" +
                "<controlURL>/control/$it</controlURL><eventSubURL>/event/$it</eventSubURL><SCPDURL>/scpd/$it.xml</SCPDURL></service>"
        }}</serviceList></device></root>""".trimMargin()

    override fun close() {
        uri = null
        ssdp.close()
        http.stop(0)
    }

    companion object {
        private fun clock(ms: Long) = "%d:%02d:%02d".format(ms / 3_600_000, ms / 60_000 % 60, ms / 1000 % 60)

        private fun escape(s: String) = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")

        private fun envelope(body: String) = "<?xml version=\"1.0\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" " +
            "s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body>$body</s:Body></s:Envelope>"

        private fun readArgs(body: ByteArray): Map<String, String> {
            val doc = DocumentBuilderFactory.newInstance().apply { isNamespaceAware = true }.newDocumentBuilder().parse(body.inputStream())
            val action = doc.getElementsByTagNameNS("*", "Body").item(0).childNodes.let { n ->
                (0 until n.length).map(n::item).first { it.nodeType == org.w3c.dom.Node.ELEMENT_NODE }
            }
            return action.childNodes.let { n -> (0 until n.length).map(n::item) }
                .filter { it.nodeType == org.w3c.dom.Node.ELEMENT_NODE }.associate { it.localName to it.textContent }
        }

        private fun HttpExchange.reply(code: Int, type: String, body: String) {
            val bytes = body.toByteArray()
            responseHeaders.set("Content-Type", "$type; charset=\"utf-8\"")
            sendResponseHeaders(code, bytes.size.toLong())
            responseBody.use { it.write(bytes) }
        }

        /** Runs a stand-in renderer until stopped: `-Dtelronix.standin.ssdp=PORT` fixes its SSDP port. */
        @JvmStatic
        fun main(args: Array<String>) {
            val renderer = DlnaRendererStandIn(ssdpPort = Integer.getInteger("telronix.standin.ssdp", 19_000))
            println("DLNA renderer stand-in '${renderer.name}' answering SSDP at ${renderer.ssdpAddress}")
            println("Start the app with -Dtelronix.ssdp=${renderer.ssdpAddress}")
            while (true) {
                Thread.sleep(5_000)
                println("state=${renderer.state} volume=${renderer.volume} muted=${renderer.muted} fetched=${renderer.fetched} uri=${renderer.uri}")
            }
        }
    }
}
